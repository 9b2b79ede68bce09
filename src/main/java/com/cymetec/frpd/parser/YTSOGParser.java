/*
 * Scrapes web pages and an XML torrent feed with jsoup and an XmlPullParser, turning them into
 * FeedItem category menus and TorrentFeedBO torrent lists. parseMainCategory, parseHTMLTorrents
 * and parseTorrentFeed share one pattern. Each skips a URL already in mUrlTasks, registers it, and
 * starts an AsyncTask with the URL and the request code as strings. Each task fetches and parses
 * in doInBackground, then in onPostExecute releases the URL and publishes through mResultListener:
 * SUCCESS with the parsed list, or FAILURE with an empty list and a toast. Category tasks choose
 * their parser by exact URL match, and listing pages attach the next-page link and sort options to
 * their last torrent.
 */
package com.cymetec.frpd.parser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.bo.ResponseStatus;
import com.cymetec.frpd.parser.helper.PublishResultHelper;
import com.cymetec.frpd.parser.helper.SortBy;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.cymetec.frpd.utils.Logger;
import com.cymetec.frpd.utils.Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parsing of all the data required by Application<br>
 * Network work is done internally by {@link AsyncTask}<br>
 * Results and failures are notified by result publisher.
 *
 * @see Util
 */

@SuppressLint("NewApi")
public class YTSOGParser extends AbstractParser {


    private final int LATTEST_TORRENTS = 1;
    private final int TOP_TORRENTS = 0;

    /**
     * URLs whose task has started but not yet finished. Every read and write synchronizes on this
     * list, since the parse methods add from the caller's thread and onPostExecute removes on the
     * main thread. This list is what turns a repeated request for the same URL into a no-op.
     */
    private final List<String>      mUrlTasks = new ArrayList<String>();
    /**
     * Needed to show the failure toast in each task's onPostExecute.
     */
    private final Context           mContext;
    private ProgressDialog      mWaitDialog;

    /*
     * Application Specific Strings, Tags and Attributes List
     */
    public final String URL_BASE_YTS              = "https://yts.ag/";
    /**
     * Compared with equals in HTMLCategoryParserTask; passing exactly this string to
     * parseMainCategory selects the genre menu parser.
     */
    public final String URL_FEED_MAIN_CATS = "https://yts.ag/browse-movies";

    /**
     * Passing exactly this string to parseMainCategory routes it to
     * parseHTML_MenuOfVerifiedTorrents, so the getter and the task's comparison must keep using
     * this same constant.
     */
    public final String URL_VERIRIED_CAT_ALL      = URL_BASE_YTS + "/verified.html";
    public final String URL_RECENT_TORRENTS       = URL_BASE_YTS + "/recent";
    /**
     * Tag names below are matched case-insensitively against START_TAG names in parseXMLfeed; the
     * attribute names are read from the enclosure tag with a null namespace.
     */
    public final String TAG_ITEM                  = "item";
    public final String TAG_TITLE                 = "title";
    public final String TAG_GUID                  = "guid";
    public final String TAG_PUB_DATE              = "pubDate";
    public final String TAG_CATEGORY              = "category";
    public final String TAG_LINK                  = "link";
    public final String TAG_ENCLOSURE             = "enclosure";
    public final String ATT_URL                   = "url";
    public final String ATT_LENGTH_BYTES          = "length";
    public final String ATT_CONTENT_TYPE          = "type";
    public final String TAG_DESC                  = "description";
    private final String ATT_MAIN_CAT              = "ta";
    private final String ATT_HREF                  = "href";
    /**
     * The jsoup "abs:" prefix resolves the href against the page's base URI, so relative links
     * become full URLs, and it yields an empty string when it cannot.
     */
    private final String ATT_ABS_HREF              = "abs:href";
    private final String ATT_ONCLICK               = "onclick";
    private final String ATT_SEEDER                ="se";
    private final String ATT_LEACHER               = "le";

    /*
     * Strings of QUERY
     */
    private final String TORRENT_DOWNLOAD_STRING   = "download/[otorrents.com]";
    private final String QUERY_SELECT_MAIN_CAT     = "select[name=genre]";
    /**
     * CSS selector for the entries that become children of the genre at INDEX_TV_SHOWS.
     */
    private final String QUERY_SELECT_CHILD_TV_SHOWS = "div#feed dl.second";
    /**
     * A bare class name, not a CSS selector: it is passed to getElementsByClass, so adding a
     * leading dot would change what is matched.
     */
    private final String QUERY_SELECT_TORRENT     = "browse-movie-wrap";
    /**
     * Selector for any anchor with an href; parseTorrentsHTML uses it to build a provisional link.
     */
    private final String QUERY_TAG_A_HREF          = "a[href]";

    /*
     * Fixed indexes
     */
    private final int INDEX_TV_SHOWS = 8;
    /**
     * Positions in the varargs every task receives: the URL first, then the request code as a
     * decimal string, matching the execute calls in the parse methods.
     */
    private final int INDEX_URL_ASYNC = 0;
    private final int INDEX_REQ_CODE_ASYNC = 1;

    /**
     * Shared publisher that every task reports to in onPostExecute; the field is read at that
     * moment, so setmResultListener also redirects tasks already running.
     */
    private PublishResultHelper mResultListener = PublishResultHelper.getInstance();

    /**
     * Package-private, so only code in this package can create an instance.
     */
    YTSOGParser(Context pContext) {
        mContext = pContext;
        Log.i("Async################################", "Fenopy Parser Created");
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void parseMainCategory(int requestCode, String pURL) throws Exception, ExecutionException {
        // A request for a URL already in mUrlTasks is dropped, and no result is published for that
        // request. The URL is registered here, before the task starts.
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            HTMLCategoryParserTask task = new HTMLCategoryParserTask();
            // From Honeycomb on, plain execute runs tasks one at a time on a serial executor; the
            // thread pool lets requests for different URLs run in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pURL, String.valueOf(requestCode));
            } else {
                task.execute(pURL, String.valueOf(requestCode));
            }
        }
    }

    /**
     * Same guard-and-start pattern as parseMainCategory, but the task scrapes a torrent listing
     * and publishes through publishFeedResult.
     */
    @Override
    public void parseHTMLTorrents(int requestCode, String pURL) {

        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            VerifiedTorrentParserTask task = new VerifiedTorrentParserTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pURL, String.valueOf(requestCode));
            } else {
                task.execute(pURL, String.valueOf(requestCode));
            }
        }

    }

    /**
     * Returns the URL that parseMainCategory routes to the genre menu parser.
     */
    @Override
    public String getXMLFeedMainCategoryURL() {
        return URL_FEED_MAIN_CATS;
    }

    /**
     * Returns the URL that parseMainCategory routes to the verified menu parser.
     */
    public String getVerifiedFeedMainCategoryURL() {
        return URL_VERIRIED_CAT_ALL;
    }

    /**
     * Starts an XMLfeedParserTask; fetch and parse errors reach the caller as a FAILURE
     * publication, not as the exceptions declared here.
     */
    @SuppressLint("NewApi")
    @Override
    public void parseTorrentFeed(int requestCode, String pURL) throws XmlPullParserException,
            IOException, InterruptedException, ExecutionException {
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            Log.i("ASYNC--Does not contains url", pURL);
            XMLfeedParserTask task = new XMLfeedParserTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        pURL, String.valueOf(requestCode));
            }
            else {
                task.execute(pURL, String.valueOf(requestCode));
            }
        }
    }

    /**
     * Checks again inside the lock. The lock is reentrant, so the nested
     * isUrlDownloadingDataInProcess call synchronizes on the same monitor, and at most one entry
     * per URL is kept.
     */
    private void addURL(String pURL) {
        synchronized (mUrlTasks) {
            if (!isUrlDownloadingDataInProcess(pURL)) {
                Log.i("ASYNC###############################--adding url", pURL);
                mUrlTasks.add(pURL);
            } else {
                Log.i("ASYNC###############################--already exist", pURL);
            }
        }
    }

    /**
     * Removes the first entry equal to pURL; each task calls this from onPostExecute so the URL
     * can be requested again.
     */
    private void removeURL(String pURL) {
        synchronized (mUrlTasks) {
            Log.i("ASYNC##################################--removing url", pURL);
            mUrlTasks.remove(pURL);
        }
    }


    /**
     * Uses List.contains, so the match is on the exact string: a URL with and without a trailing
     * slash counts as two different requests.
     */
    @Override
    public boolean isUrlDownloadingDataInProcess(String pURL) {
        synchronized (mUrlTasks) {
            boolean exist = false;
            if (mUrlTasks.contains(pURL)) {
                Log.i("isUrlDownloadingDataInProcess##################################----url already exist",
                        pURL);
                exist = true;
            } else {
                Log.i("isUrlDownloadingDataInProcess##################################----url already NOT exist",
                        pURL);
                exist = false;
            }
            return exist;
        }

    }

    /**
     * This class is used to fetch either all categories or 'new tv shows' link.
     * Here one Async parser class can be detected by unique URL, if some one
     * request to search by same URL then parser do not entertain it.
     *
     */
    private class HTMLCategoryParserTask extends
            AsyncTask<String, Void, List<FeedItem>> {
        /**
         * Filled in doInBackground and read in onPostExecute; reqCode stays -1, and that value is
         * published, if the second parameter cannot be parsed.
         */
        String url;
        String exceptionMsg = null;
        int reqCode = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<FeedItem> doInBackground(String... params) {

            // Starts empty, so a URL matching none of the three branches below is published as
            // SUCCESS with no items.
            List<FeedItem> listFeeds = new ArrayList<FeedItem>(0);
            try {
                // The URL is stored before the request code is parsed, so it is released even
                // if the code is not a number.
                url = params[INDEX_URL_ASYNC];
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);

                // Dispatch is by exact string equality with the class constants; any other URL,
                // even one differing only by a trailing slash, falls through.
                if (url.equals(URL_FEED_MAIN_CATS)) {
                    listFeeds = parseHTML_MenuOfXMLFeedCategories(params[INDEX_URL_ASYNC]);
                } else if (url.equals(URL_VERIRIED_CAT_ALL)) {
                    listFeeds = parseHTML_MenuOfVerifiedTorrents(params[INDEX_URL_ASYNC]);
                } else if (url.equals(URL_BASE_YTS)) {
                    listFeeds = getCatMenuHTMLParser(params[INDEX_URL_ASYNC]);
                }

            } catch (Exception e) {
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
                // toString is never null, so any exception here sends onPostExecute to the failure
                // branch.
                exceptionMsg = e.toString();
            }
            return listFeeds;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<FeedItem> result) {
            super.onPostExecute(result);
            // The URL is released before publishing, so a listener that re-requests the same URL
            // from its callback is not rejected as a duplicate.
            removeURL(url);
            if (exceptionMsg != null) {
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.FAILURE,
                        exceptionMsg);
                mResultListener.publishCatResult(reqCode, status, Collections.<FeedItem> emptyList());
            } else {
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS,
                        exceptionMsg);
                mResultListener.publishCatResult(reqCode, status, result);
            }
        }

    }

    /**
     * This class is used to fetch all torrents of an XML feed.
     * Here one Async parser class can be detected by unique URL, if some one
     * request to search by same URL then parser do not entertain it.
     *
     */
    private class XMLfeedParserTask extends
            AsyncTask<String, Void, List<TorrentFeedBO>> {
        String url;
        String exceptionMsg = null;
        int reqCode = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected List<TorrentFeedBO> doInBackground(String... params) {

            List<TorrentFeedBO> listFeeds = new ArrayList<TorrentFeedBO>(0);
            try {

                // Here the request code is parsed first. If it throws, url stays unset.
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                url = params[INDEX_URL_ASYNC];
                listFeeds = parseXMLfeed(url);

            } catch (org.xmlpull.v1.XmlPullParserException e) {
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
                // getLocalizedMessage can be null; then exceptionMsg stays null, and onPostExecute
                // takes the success branch with the still empty list.
                exceptionMsg = e.getLocalizedMessage();
            } catch (Exception e) {
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
                // Falls back to toString, so other failures always carry a non-null message into
                // onPostExecute.
                exceptionMsg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            }

            return listFeeds;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<TorrentFeedBO> result) {
            super.onPostExecute(result);
            removeURL(url);
            if (exceptionMsg != null) {
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.FAILURE, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, Collections.<TorrentFeedBO> emptyList());
            } else {
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, result);
            }
        }

        /**
         * This method is responsible to parse key value from source XML element
         *
         * @param pURL URL of the XML feed
         * @return List of {@link TorrentFeedBO}, one per feed item
         * @throws XmlPullParserException
         * @throws IOException
         */
        public List<TorrentFeedBO> parseXMLfeed(String pURL) throws org.xmlpull.v1.XmlPullParserException, IOException {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            // jsoup's XML parser reads the page first; its serialized form, stripped with
            // Util.REGEX_HTML_TO_XML, is what the pull parser reads.
            Connection con = Util.jSoupDefaultConnect(pURL).parser(Parser.xmlParser());

            Document doc = con.get();
            // Outline and pretty printing are turned off so serialization adds no indentation or
            // line breaks of its own to the text handed to the pull parser.
            doc.outputSettings().outline(false);
            doc.outputSettings().prettyPrint(false);

            parser.setInput(new StringReader(doc.outerHtml().replaceAll(Util.REGEX_HTML_TO_XML, "")));
            // -1 matches no case, so the first pass only calls parser.next(), which delivers the
            // first real event.
            int eventType=-1;
            List<TorrentFeedBO> torrentsList = new ArrayList<TorrentFeedBO>();
            TorrentFeedBO torrentFeedBO = null;


            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();
                        // A new object starts at each item. Fields met before the first item, such
                        // as a channel title, are dropped while torrentFeedBO is still null.
                        if (tagName.equalsIgnoreCase(TAG_ITEM)) {
                            torrentFeedBO = new TorrentFeedBO();
                        } else if (tagName.equalsIgnoreCase(TAG_TITLE)) {
                            // If the title text cannot be read, this placeholder is stored instead
                            // and parsing continues.
                            String t = "??? --- ????";
                            try{
                                t = parser.nextText();
                            }
                            catch (org.xmlpull.v1.XmlPullParserException  ex){
                                Logger.log(Logger.DebugLevel.WARNING, "special characters in title", ex);
                            }
                            if (torrentFeedBO != null) {
                                torrentFeedBO.title = t;
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_GUID)) {
                            String t = parser.nextText();
                                if (torrentFeedBO != null) {
                                torrentFeedBO.guid = t;
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_PUB_DATE)) {
                            String t = parser.nextText();
                                if (torrentFeedBO != null) {
                                torrentFeedBO.pubDate = t;
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_CATEGORY)) {
                            String t = parser.nextText();
                                if (torrentFeedBO != null) {
                                torrentFeedBO.category = t;
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_LINK)) {
                             String t = parser.nextText();
                                if (torrentFeedBO != null) {
                                torrentFeedBO.link = t;
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_ENCLOSURE)) {
                            // Enclosure data comes from attributes, so the parser is not advanced
                            // here, unlike the text tags that call nextText.
                            String t = parser.getAttributeValue(null, ATT_URL);
                                if (torrentFeedBO != null) {
                                torrentFeedBO.downloadURL = t;
                                t = parser.getAttributeValue(null, ATT_LENGTH_BYTES);
                                    torrentFeedBO.sizeBytes = t;
                                t = parser.getAttributeValue(null, ATT_CONTENT_TYPE);
                                    torrentFeedBO.contentType = t;
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_DESC)) {
                            String t = parser.nextText();
                            // Util.extractTorrentInfoXML must return at least four parts: size and
                            // unit, then seeds and leechers. Size and unit are joined with a
                            // space, so parts "1.2" and "GB" give "1.2 GB". When an item is open,
                            // a shorter array throws and the task publishes FAILURE.
                            String[] st = Util.extractTorrentInfoXML(t);
                                if (torrentFeedBO != null) {
                                torrentFeedBO.sizeUnit = st[0] + " " + st[1];
                                torrentFeedBO.seeds = st[2];
                                torrentFeedBO.leachers = st[3];
                            }
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        String tagName = parser.getName();
                        // Items are added at their closing tag, one per item in document order.
                        if (tagName.equalsIgnoreCase(TAG_ITEM)) {
                            torrentsList.add(torrentFeedBO);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // After nextText the parser sits on that element's END_TAG, so this call moves
                // past it; only item end tags matter to the switch.
                eventType = parser.next();
            }
            return torrentsList;

        }

    }

    /**
     * Scrapes one torrent listing page for parseHTMLTorrents and publishes the torrents through
     * publishFeedResult, with the next-page link and sort options on the last one.
     */
    private class VerifiedTorrentParserTask extends
            AsyncTask<String, Void, List<TorrentFeedBO>> {
        String url;
        String exceptionMsg = null;
        int reqCode = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<TorrentFeedBO> doInBackground(String... params) {

            List<TorrentFeedBO> list = new ArrayList<TorrentFeedBO>(0);
            try {
                // The request code is parsed before url is set, so a non-numeric code leaves url
                // null when onPostExecute releases it.
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                url = params[INDEX_URL_ASYNC];
                list = getComposedHTMLFeedOfVerifiedTorrents(url);

            } catch (Exception e) {
                exceptionMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                Logger.log(Logger.DebugLevel.WARNING, "VerifiedTorrentParserTask", e);
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<TorrentFeedBO> result) {
            super.onPostExecute(result);
            removeURL(url);
            if (exceptionMsg != null) {
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.FAILURE,
                        exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, Collections.<TorrentFeedBO> emptyList());
            } else {
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS,
                        exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, result);
            }
        }

    }

    /**
     * Reads the options of the first element named genre, one FeedItem per option except a title
     * equal to Porn ignoring case. Then it attaches the div#feed dl.second entries as children of
     * one of those genres.
     */
    private List<FeedItem> parseHTML_MenuOfXMLFeedCategories(String pURL)
            throws IOException {
        List<FeedItem> feedlist;
        try {
            Connection con = Util.jSoupDefaultConnect(pURL);
            Document doc = con.get();
            // get(0) throws when the page has no element named genre; the exception is logged and
            // rethrown below.
            Elements feedDiv = doc.getElementsByAttributeValue("name", "genre").get(0)
                    .getElementsByTag("option");
            Element element;
            Iterator<Element> iterator = feedDiv.iterator();
            feedlist = new ArrayList<FeedItem>(feedDiv.size());
            while (iterator.hasNext()) {
                element = iterator.next();
                FeedItem feeditem = getFeedItem(element);
                if (!feeditem.getTitle().equalsIgnoreCase("Porn")){
                    feedlist.add(feeditem);
                }
            }

            feedDiv = doc.select(QUERY_SELECT_CHILD_TV_SHOWS);
            // The total number of child entries is handed to every addChild call.
            int feedDivSize = feedDiv.size();
            iterator = feedDiv.iterator();

            while (iterator.hasNext()) {
                element = iterator.next();
                FeedItem feeditem = getFeedItem(element);
                // All children go under the entry at INDEX_TV_SHOWS, the ninth item counted after
                // the "Porn" filter. If fewer than nine genres remain, the
                // IndexOutOfBoundsException is logged below and passed on.
                feedlist.get(INDEX_TV_SHOWS).addChild(feeditem, feedDivSize);
            }

        } catch (Exception e) {
            // Failures are passed on, so the calling task publishes FAILURE.
            Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
            throw e;
        }
        return feedlist;
    }

    private FeedItem getFeedItem(Element pElement) {
        String topTorrentsURL;
        String latestTorrentsURL;
        FeedItem feeditem;
        String title;
        title = pElement.text();

        // URLs are built from the lowercased option text without URL encoding. For an option
        // "Action" this gives URL_BASE_YTS + "browse-movies/0/all/action/0/latest", and the same
        // path ending in "/0/rating".
        latestTorrentsURL = URL_BASE_YTS + "browse-movies/0/all/" + title.toLowerCase()+ "/0/latest";

        String latestTorrentsHeading = "Latest torrents";

        topTorrentsURL = URL_BASE_YTS + "browse-movies/0/all/" + title.toLowerCase()+ "/0/rating";

        // The item's own link is the latest-sorted URL, the same value as the "Latest torrents"
        // property.
        feeditem = new FeedItem(title, URL_BASE_YTS + "browse-movies/0/all/" + title.toLowerCase()+ "/0/latest");
        String topTorrentsHeading = "Top torrents";
        feeditem.addProperty(topTorrentsHeading, topTorrentsURL);
        feeditem.addProperty(latestTorrentsHeading, latestTorrentsURL);
        return feeditem;
    }


    /**
     * Fetches the page and reads its sort menu; the Document overload below skips the fetch when
     * the page is already loaded.
     */
    private List<SortBy> getSortByCat(String pURL) throws IOException {
        Connection con = Util.jSoupDefaultConnect(pURL);
        Document doc = con.get();
        return getSortByOptions(doc);

    }


    private List<SortBy> getSortByCat(Document pDoc) throws IOException {
        return getSortByOptions(pDoc);

    }

    /**
     * @param pDoc HTML parsed document
     * @return List of sort options found in the search sort menu
     */
    private List<SortBy> getSortByOptions(Document pDoc) {
        List<SortBy> listCategories;
        // Each anchor in the sort list yields one SortBy from its own text and URL_BASE_YTS plus
        // its raw href.
        Elements sortByDiv = pDoc.select("div#search ul.sort a[href]");
        int sortSize = sortByDiv.size();
        if(sortSize > 0){
            listCategories = new ArrayList<SortBy>();
            for(int i=0; i <sortSize ; i++) {
                listCategories.add(new SortBy(sortByDiv.get(i).ownText(), URL_BASE_YTS + sortByDiv.get(i).attr(ATT_HREF)));
            }
        }
        else{
            // The list from Collections.emptyList is immutable, so callers must not add to it.
            listCategories = Collections.emptyList();
        }
        return listCategories;
    }



    // Torrent menu HTML parser
    private List<FeedItem> getCatMenuHTMLParser(String pURL) throws IOException {
        Connection con = Util.jSoupDefaultConnect(pURL);
        Document doc = con.get();
        Elements mainCatDiv = doc.select("div.clmn");
        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        Element element = mainCatDiv.get(0);
        addCatItemHTML(element, feedItems);
        element = mainCatDiv.get(1);
        addCatItemHTML(element, feedItems);
        System.out.println(mainCatDiv);

        return feedItems;

    }

    /**
     * This method is responsible to read HTML menu
     *
     * @param pURL URL link of HTML Menu
     * @return List of {@link FeedItem} which represent the categories and
     * values
     * @throws IOException
     */
    private List<FeedItem> parseHTML_MenuOfVerifiedTorrents(String pURL)
            throws IOException {
        // Collects the links of the first element inside the last div.dropbox whose class
        // attribute is exactly clmn. A value such as "clmn wide" is not matched, because the whole
        // attribute value must be equal.
        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        try {
            Connection con = Util.jSoupDefaultConnect(pURL);
            Document doc = con.get();
            // A missing dropbox or clmn yields a NullPointerException, which is logged and passed
            // on.
            Element ele = doc.select("div.dropbox").last().getElementsByAttributeValue("class","clmn").first();
            addCatItemHTML(ele, feedItems);
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
            throw e;
        }
        return feedItems;
    }

    /**
     * Fetches torrentFeedBO.link on the calling thread, without a task, and fills size, seeds,
     * leechers and download URL in that order. A failure at any step is logged and swallowed, so
     * the same object comes back with only the fields set before that step.
     */
    @Override
    public TorrentFeedBO parseHTML_MenuOfVerifiedTorrentsDetails(TorrentFeedBO torrentFeedBO) throws IOException {
            try {
                Connection con = Util.jSoupDefaultConnect(torrentFeedBO.link);
                Document doc = con.get();
                torrentFeedBO.sizeUnit = doc.getElementsByAttributeValue("title","File Size").get(0).nextSibling().toString();
                Elements baseItem = doc.getElementsByAttributeValue("title","Peers And Seeds");
                // The text after the Peers And Seeds label is split on a slash: a sibling text
                // "12/34" gives seeds "12" and leachers "34". Text without a slash makes index 1
                // throw after seeds is already set.
                torrentFeedBO.seeds = baseItem.get(0).nextSibling().toString().split("/")[0];
                torrentFeedBO.leachers = baseItem.get(0).nextSibling().toString().split("/")[1];
                torrentFeedBO.downloadURL = doc.getElementsByClass("modal-torrent").first().getElementsByAttribute("href").first().attr("href");
            } catch (Exception e) {
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
            }

        return torrentFeedBO;
    }


    /**
     * Adds HTML Categories as {@link FeedItem} which is directly linked to RSS
     * Feed link
     *
     * @param element element that holds the category links
     * @param item list the categories are added to
     */
    private void addCatItemHTML(Element element, List<FeedItem> item) {
        String title;
        // Reads every descendant with href, nested or not, in page order.
        Elements links = element.getElementsByAttribute("href");
        int numCat = links.size();
        for (int i = 0; i < numCat; i++) {
            title = links.get(i).ownText();
            // Titles listed by getBlacklist() are skipped, compared by the link's own text only.
            if (links.get(i).hasAttr("href") && !getBlacklist().contains(title)){
                item.add(new FeedItem(title,links.get(i).attr(ATT_ABS_HREF)));
            }
        }
    }


    // Fetches torrent entries of a listing page

    private List<TorrentFeedBO> getTorrentsFeedHTML(Document pDoc) throws IOException {
        List<TorrentFeedBO> torrentsList;

        // One listing wrapper per torrent; each becomes one TorrentFeedBO, in page order.
        Elements verTorrents = pDoc.getElementsByClass(QUERY_SELECT_TORRENT);
        torrentsList = parseTorrentsHTML(verTorrents);

        return torrentsList;
    }


    private List<TorrentFeedBO> getComposedHTMLFeedOfVerifiedTorrents(String pURL)
            throws IOException {
        Connection con = Util.jSoupDefaultConnect(pURL);
        Document doc = con.get();
        List<TorrentFeedBO> feedBO = getTorrentsFeedHTML(doc);

        /* Next page link and sort options are carried by the last item */
        if (feedBO.size() > 0) {
            TorrentFeedBO lastFeedItem = feedBO.get(feedBO.size() - 1);
            lastFeedItem.nextPageURL = getNextPageURL(doc);
            /* Fetching all Sort filters only for verified torrents*/
            lastFeedItem.sortByList = getSortByCat(doc);
        }
        return feedBO;
    }

    /**
     * Looks through the small-screen pagination items for one whose own text contains Next, and
     * returns URL_BASE_YTS plus the href of the first anchor within it. Without such an item it
     * uses the first link in div.global_search, made absolute. It returns an empty string when
     * neither exists or when selection throws.
     */
    private String getNextPageURL(Document pDoc){
        String url = "";
        try {
            Elements pagination = pDoc.select("div.hidden-md.hidden-lg ul.tsc_pagination.tsc_paginationA.tsc_paginationA06 li");
            int size = pagination.size();
            for(int i=0; i<size;i++){
                // jsoup matches own text case-insensitively and checks the li itself as well as
                // its descendants.
                Elements currentSize = pagination.get(i).getElementsContainingOwnText("Next");
                if (currentSize.size() > 0){
                    // attr on Elements returns the value from the first matched anchor that has
                    // it, or an empty string, which leaves just URL_BASE_YTS.
                    url = URL_BASE_YTS + currentSize.select("a[href]").attr(ATT_HREF);
                    return url;
                }
            }
            if(url.equals("")){
                url = pDoc.select("div.global_search a[href]").attr(ATT_ABS_HREF);
            }
        } catch (Exception e) {
            return url;
        }
        return url;
    }


     /**
      * Builds one TorrentFeedBO per wrapper element and adds it even when fields could not be
      * read, so the list size equals the number of wrappers.
      */
     private List<TorrentFeedBO> parseTorrentsHTML(Elements verTorrents) {
        TorrentFeedBO torrentBO;
        List<TorrentFeedBO> torrentsList;
        Element element;
        Iterator<Element> iterator = verTorrents.iterator();
        torrentsList = new ArrayList<TorrentFeedBO>(verTorrents.size());

        while (iterator.hasNext()) {
            torrentBO = new TorrentFeedBO();
            element = iterator.next();

            /*Creating link url on the fly*/
            try{
                Elements subElements = element.getAllElements().select(QUERY_TAG_A_HREF);
                int size = subElements.size();
                String href;

                // jsoup's attr returns an empty string rather than null for a missing attribute,
                // so the first anchor always sets link, as URL_BASE_YTS plus its href.
                for(int i = 0; i<size ; i++){
                    href=subElements.get(i).attr(ATT_HREF);
                    if(href != null){
                        torrentBO.link = URL_BASE_YTS + href;
                        break;
                    }
                }
            }
            catch(IndexOutOfBoundsException iex){
                Logger.log(Logger.DebugLevel.WARNING, "While getting download URL", iex);
                torrentBO.downloadURL = "";
            }
            try {
                // The title and link come from the first linked element in browse-movie-bottom,
                // and this raw href replaces the link set above. If that block is missing, first()
                // returns null, the exception is printed, the provisional link is kept, and title
                // and rating stay unset.
                torrentBO.title =element.getElementsByClass("browse-movie-bottom").first().getElementsByAttribute("href").first().text();
                torrentBO.link = element.getElementsByClass("browse-movie-bottom").first().getElementsByAttribute("href").first().attr("href");
                // Rating comes from the first element whose class attribute is exactly rating.
                torrentBO.rating =element.getElementsByAttributeValue("class","rating").get(0).text();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            torrentsList.add(torrentBO);
        }
        return torrentsList;
    }


    public PublishResultHelper getmResultListener() {
        return mResultListener;
    }

    public void setmResultListener(PublishResultHelper mResultListener) {
        this.mResultListener = mResultListener;
    }

}
