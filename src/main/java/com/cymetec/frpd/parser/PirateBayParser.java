/*
 * Scrapes a torrent index site with jsoup, turning its category menus, HTML result tables and RSS
 * feeds into FeedItem and TorrentFeedBO lists. Each public parse method checks mUrlTasks, records
 * the URL and starts one of three AsyncTask subclasses, on the thread pool from Honeycomb on,
 * which fetches and parses in doInBackground. onPostExecute, on the UI thread, clears the URL,
 * shows a toast for any error and hands a SUCCESS or FAILURE ResponseStatus, tagged with the
 * caller's request code, to the shared PublishResultHelper. A request for a URL already in flight
 * returns without starting a task, so only the first task's result is published.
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
 * Lets executeOnExecutor compile against the API-level check; it is only reached behind the
 * SDK_INT test in each parse method.
 */
@SuppressLint("NewApi")
public class PirateBayParser extends AbstractParser {

    /**
     * Every relative href scraped from a page is appended to this base. HTMLCategoryParserTask
     * compares request URLs against it and the two derived URLs by exact string equality, so
     * callers must pass these constants back unchanged.
     */
    public final String URL_BASE_PIRATE_BAY = "https://thepiratebay.online/";
    public final String URL_FEED_MAIN_CATS = URL_BASE_PIRATE_BAY + "browse";
    public final String URL_VERIRIED_CAT_ALL = URL_BASE_PIRATE_BAY + "/verified.html";
    public final String URL_RECENT_TORRENTS = URL_BASE_PIRATE_BAY + "/recent"; // Latest torrents
    /**
     * Element names matched case-insensitively in parseXMLfeed; an element whose name is not
     * listed here is stepped over.
     */
    public final String TAG_ITEM = "item";
    public final String TAG_TITLE = "title";
    public final String TAG_GUID = "guid";
    public final String TAG_PUB_DATE = "pubDate";
    public final String TAG_CATEGORY = "category";
    public final String TAG_LINK = "link";
    public final String TAG_ENCLOSURE = "enclosure";
    /**
     * Attributes read from the enclosure element, with no namespace.
     */
    public final String ATT_URL = "url";
    public final String ATT_LENGTH_BYTES = "length";
    public final String ATT_CONTENT_TYPE = "type";
    public final String TAG_DESC = "description";
    private final String ATT_MAIN_CAT = "ta";
    private final String ATT_HREF = "href";
    private final String ATT_ABS_HREF = "abs:href";
    private final String ATT_ONCLICK = "onclick";
    private final String ATT_SEEDER = "se";
    private final String ATT_LEACHER = "le";
    private final String TORRENT_DOWNLOAD_STRING = "download/[otorrents.com]";
    /**
     * QUERY_SELECT_MAIN_CAT picks the top-level categories on the browse page, and
     * QUERY_SELECT_CHILD_TV_SHOWS picks the entries attached as children to the category at
     * INDEX_TV_SHOWS.
     */
    private final String QUERY_SELECT_MAIN_CAT = "table#categoriesTable tbody tr dl dt";
    private final String QUERY_SELECT_CHILD_TV_SHOWS = "div#feed dl.second";
    private final String QUERY_SELECT_TORRENT = "table#searchResult tbody tr";
    private final String QUERY_TAG_A_HREF = "a[href]";
    /**
     * Position in the category list after the "Porn" entry has been filtered out, so adding or
     * removing a filter shifts which category receives the children.
     */
    private final int INDEX_TV_SHOWS = 8;
    /**
     * Positions within the varargs handed to execute: URL first, then the request code as a
     * decimal string.
     */
    private final int INDEX_URL_ASYNC = 0;
    private final int INDEX_REQ_CODE_ASYNC = 1;
    private final int LATTEST_TORRENTS = 1;
    private final int TOP_TORRENTS = 0;
    private final Context mContext;
    private ProgressDialog mWaitDialog;
    /**
     * Receives every published result. Each task reads this field in onPostExecute, at publish
     * time, so replacing it through the setter also redirects the results of tasks that are still
     * running.
     */
    private PublishResultHelper mResultListener = PublishResultHelper.getInstance();
    /**
     * URLs requested but not yet published. Always accessed under its own monitor because they
     * are added on the requesting thread and removed on the UI thread.
     */
    private final List<String> mUrlTasks = new ArrayList<String>();

    /**
     * Package-private, so instances are created only from within this package.
     */
    PirateBayParser(Context pContext) {
        mContext = pContext;
        Log.i("Async################################", "Fenopy Parser Created");
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Starts HTMLCategoryParserTask. Which page parser runs is chosen inside the task by URL
     * equality; any other URL is published as SUCCESS with an empty list.
     */
    @Override
    public void parseMainCategory(int requestCode, String pURL) throws Exception,
            ExecutionException {
        // A URL that is already recorded returns here without starting a task or publishing
        // anything; the caller hears only from the task already running.
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            HTMLCategoryParserTask item = new HTMLCategoryParserTask();
            //Asynctask executor is synchronous, this is to make it asynchronous
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                item.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pURL, String.valueOf(requestCode));
            else
                item.execute(pURL, String.valueOf(requestCode));
        }
    }

    /**
     * Starts VerifiedTorrentParserTask, which returns the result rows of an HTML page, with paging
     * and sort options attached to the last row.
     */
    @Override
    public void parseHTMLTorrents(int requestCode, String pURL) {
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            VerifiedTorrentParserTask item = new VerifiedTorrentParserTask();
            //Asynctask executor is synchronous, this is to make it asynchronous
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                item.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pURL, String.valueOf(requestCode));
            else
                item.execute(pURL, String.valueOf(requestCode));
        }
    }

    /**
     * Passing this URL to parseMainCategory selects the category-menu parser.
     */
    @Override
    public String getXMLFeedMainCategoryURL() {
        return URL_FEED_MAIN_CATS;
    }

    public String getVerifiedFeedMainCategoryURL() {
        return URL_VERIRIED_CAT_ALL;
    }

    /**
     * Parsing happens on the task, so a parse error reaches the caller as a FAILURE status and not
     * as one of the declared exceptions.
     */
    @SuppressLint("NewApi")
    @Override
    public void parseTorrentFeed(int requestCode, String pURL) throws XmlPullParserException,
            IOException, InterruptedException, ExecutionException {
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            Log.i("ASYNC--Does not contains url", pURL);
            XMLfeedParserTask item = new XMLfeedParserTask();
            //Asynctask executor is synchronous, this is to make it asynchronous
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                item.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pURL, String.valueOf(requestCode));
            else
                item.execute(pURL, String.valueOf(requestCode));
        }
    }

    /**
     * Helper method for recording the URLs whose download is in progress
     */
    private void addURL(String pURL) {
        // Checks again under the lock so a URL is stored at most once. The nested call takes the
        // same monitor again, which Java allows because monitors are reentrant.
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
     * List.remove(Object) removes one equal entry; a URL that is not present leaves the list
     * unchanged.
     */
    private void removeURL(String pURL) {
        synchronized (mUrlTasks) {
            Log.i("ASYNC##################################--removing url", pURL);
            mUrlTasks.remove(pURL);
        }
    }

    /**
     * Match is by String.equals, so two spellings of one page, such as with and without a trailing
     * slash, are tracked separately.
     */
    @Override
    public boolean isUrlDownloadingDataInProcess(String pURL) {
        boolean isTaskRunning = false;
        synchronized (mUrlTasks) {
            if (mUrlTasks.contains(pURL)) {
                isTaskRunning = true;
                Log.i("isUrlDownloadingDataInProcess##################################----url already exist", pURL);
            } else {
                Log.i("isUrlDownloadingDataInProcess##################################----url already NOT exist", pURL);
            }
        }
        return isTaskRunning;
    }

    /**
     * Builds one TorrentFeedBO per table row. Only rows with a "detName" element are added. An
     * exception while filling a row is printed and drops that row, because the add is the last
     * step of the try.
     */
    private List<TorrentFeedBO> parseTorrentsHTML(Elements verTorrents) {
        Iterator<Element> iterator = verTorrents.iterator();
        List<TorrentFeedBO> torrentsList = new ArrayList<TorrentFeedBO>(verTorrents.size());
        while (iterator.hasNext()) {
            TorrentFeedBO torrentBO = new TorrentFeedBO();
            Element element = iterator.next();
            try {
                // getAllElements includes the row itself, so an anchor on the row element would
                // also match.
                Elements subElements = element.getAllElements().select(QUERY_TAG_A_HREF);
                int size = subElements.size();
                // Takes the first anchor and stops; this provisional link is replaced below when
                // the row has a "detName" element.
                for (int i = 0; i < size; i++) {
                    String href = subElements.
                            get(i).attr(ATT_HREF);
                    if (href != null) {
                        torrentBO.link = URL_BASE_PIRATE_BAY + href;
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException iex) {
                Logger.log(Logger.DebugLevel.WARNING, "While getting download URL", iex);
                torrentBO.downloadURL = "";
            }
            try {
                // Rows without "detName" are left out of the result.
                if (element.getElementsByClass("detName") != null && element.getElementsByClass("detName").size() > 0) {
                    torrentBO.title = element.getElementsByClass("detName").first().getElementsByAttribute("href").first().text();
                    // abs:href resolves the href against the page's base URI, unlike the
                    // base-prefixed link from the first loop, which it replaces.
                    torrentBO.link = element.getElementsByClass("detName").first().getElementsByAttribute("href").first().attr(ATT_ABS_HREF);
                    if (element.getElementsByClass("detDesc") != null && element.getElementsByClass("detDesc").size() > 0) {
                        // Joins the detDesc own text, which leaves out child elements, with the
                        // text of its first linked child. If there is no such child, first()
                        // returns null, the resulting NullPointerException is caught below and the
                        // row is dropped.
                        torrentBO.pubDate = element.getElementsByClass("detDesc").first().ownText() + " " + element.getElementsByClass("detDesc").first().getElementsByAttribute("href").first().ownText();
                    }
                    // The first right-aligned cell is taken as seeds and the second as leechers; a
                    // row with only one such cell leaves leachers unset.
                    if (element.getElementsByAttributeValue("align", "right").size() > 0) {
                        torrentBO.seeds = element.getElementsByAttributeValue("align", "right").get(0).ownText();
                    }
                    if (element.getElementsByAttributeValue("align", "right").size() > 1) {
                        torrentBO.leachers = element.getElementsByAttributeValue("align", "right").get(1).ownText();
                    }
                    torrentsList.add(torrentBO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return torrentsList;
    }

    /**
     * Any failure, including a missing anchor or a list shorter than INDEX_TV_SHOWS + 1, is
     * logged and passed on to the task, which reports it as a failure.
     */
    private List<FeedItem> parseHTML_MenuOfXMLFeedCategories(String pURL)
            throws IOException {
        // Declared before the try so it can be returned after the catch, which always rethrows.
        List<FeedItem> feedlist;
        try {
            Connection con = Util.jSoupDefaultConnect(pURL);
            Document doc = con.get();

            // Category titled "Porn", in any case, is excluded. For example, 12 matches with that
            // one among them give 11 items, and INDEX_TV_SHOWS then names the ninth item kept.
            Elements feedDiv = doc.select(QUERY_SELECT_MAIN_CAT);
            Iterator<Element> iterator = feedDiv.iterator();
            feedlist = new ArrayList<FeedItem>(feedDiv.size());
            while (iterator.hasNext()) {
                FeedItem feeditem = getFeedItem(iterator.next());
                if (!feeditem.getTitle().equalsIgnoreCase("Porn"))
                    feedlist.add(feeditem);
            }

            // Every child entry is attached to the same parent, together with the total child
            // count.
            Elements feedDiv1 = doc.select(QUERY_SELECT_CHILD_TV_SHOWS);
            int feedDivSize = feedDiv1.size();
            iterator = feedDiv1.iterator();
            while (iterator.hasNext()) {
                FeedItem feeditem = getFeedItem(iterator.next());
                feedlist.get(INDEX_TV_SHOWS).addChild(feeditem, feedDivSize);
            }
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, this.getClass().getCanonicalName(), e);
            // The rethrow compiles with only IOException declared because the try body throws only
            // IOException and unchecked exceptions, which Java's precise rethrow accounts for.
            throw e;
        }
        return feedlist;
    }

    /**
     * Title is the element's full text, descendants included. Both URLs come from the first
     * anchor, so an element without one throws a NullPointerException. For example, href
     * "browse/201" gives a latest URL of base + "browse/201" and a top URL of base + "top/201";
     * replace changes every occurrence of "browse".
     */
    private FeedItem getFeedItem(Element pElement) {
        // get Main category & its url
        String title = pElement.text();
        String latestTorrentsURL = URL_BASE_PIRATE_BAY + pElement.select(QUERY_TAG_A_HREF).first().attr(ATT_HREF);
        String latestTorrentsHeading = "Latest torrents";
        FeedItem feeditem = new FeedItem(title, URL_BASE_PIRATE_BAY + pElement.select(QUERY_TAG_A_HREF).first().attr(ATT_HREF));
        String topTorrentsURL = URL_BASE_PIRATE_BAY + pElement.select(QUERY_TAG_A_HREF).first().attr(ATT_HREF).replace("browse", "top");
        String topTorrentsHeading = "Top torrents";
        feeditem.addProperty(topTorrentsHeading, topTorrentsURL);
        feeditem.addProperty(latestTorrentsHeading, latestTorrentsURL);

        return feeditem;
    }

    /**
     * Fetches the page itself; the Document overload below reuses a page that has already been
     * fetched.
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
     * Each sort anchor becomes SortBy(own text, base + href). With none, the immutable
     * Collections.emptyList() is returned, so callers must not add to the result.
     */
    private List<SortBy> getSortByOptions(Document pDoc) {
        Elements sortByDiv = pDoc.select("div#search ul.sort a[href]");
        int sortSize = sortByDiv.size();
        List<SortBy> list;
        if (sortSize > 0) {
            list = new ArrayList<SortBy>();
            for (int i = 0; i < sortSize; i++) {
                list.add(new SortBy(sortByDiv.get(i).ownText(), URL_BASE_PIRATE_BAY + sortByDiv.get(i).attr("href")));
            }
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Reads only the first two div.clmn blocks, in page order. A page with fewer than two throws
     * IndexOutOfBoundsException, which the task reports as a failure.
     */
    private List<FeedItem> getCatMenuHTMLParser(String pURL)
            throws IOException {
        List<FeedItem> feedItems = null;
        //get raw HTML web page:
        Connection con = Util.jSoupDefaultConnect(pURL);
        Document doc = con.get();
        Elements mainCatDiv = doc.select("div.clmn");
        feedItems = new ArrayList<FeedItem>();
        Element element = mainCatDiv.get(0);
        addCatItemHTML(element, feedItems);
        element = mainCatDiv.get(1);
        addCatItemHTML(element, feedItems);
        System.out.println(mainCatDiv);
        return feedItems;
    }

    /**
     * Items are added in the order addCatItemHTML finds them; on failure nothing is returned,
     * because the catch rethrows.
     */
    private List<FeedItem> parseHTML_MenuOfVerifiedTorrents(String pURL) throws IOException {
        //get raw HTML web page:
        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        try {
            Connection con = Util.jSoupDefaultConnect(pURL);
            Document doc = con.get();
            // Uses the first "clmn" of the last "dropbox". An error is logged and passed on to
            // the task, which reports it as a failure.
            Element ele = doc.select("div.dropbox").last().getElementsByAttributeValue("class", "clmn").first();
            addCatItemHTML(ele, feedItems);
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, this.getClass().getCanonicalName(), e);
            throw e;
        }
        return feedItems;
    }

    /**
     * Titles come from ownText, so text inside nested tags of a link is not part of the title.
     * URLs are abs:href, resolved against the document's base URI.
     */
    private void addCatItemHTML(Element element, List<FeedItem> item) {
        // Reads every descendant that has href, nested or not, in page order. Titles on the
        // blacklist are skipped.
        Elements links = element.getElementsByAttribute("href");
        int numCat = links.size();
        for (int i = 0; i < numCat; i++) {
            String title = links.get(i).ownText();
            if (links.get(i).hasAttr("href")) {
                if (!getBlacklist().contains(title)) {
                    item.add(new FeedItem(title, links.get(i).attr(ATT_ABS_HREF)));
                }
            }
        }
    }

    /**
     * Each row matched by QUERY_SELECT_TORRENT goes through parseTorrentsHTML; rows that are not
     * results are dropped there.
     */
    private List<TorrentFeedBO> getTorrentsFeedHTML(Document pDoc) throws IOException {
        Elements verTorrents = pDoc.select(QUERY_SELECT_TORRENT);
        List<TorrentFeedBO> torrentsList = parseTorrentsHTML(verTorrents);
        return torrentsList;
    }

    /**
     * Fetches the page once and uses it both for rows and for paging. Paging and sort options are
     * stored only on the last row, so consumers must read nextPageURL and sortByList from the last
     * element. An empty page gives an empty list that carries neither.
     */
    private List<TorrentFeedBO> getComposedHTMLFeedOfVerifiedTorrents(String pURL)
            throws IOException {
        //get raw HTML web page:
        Connection con = Util.jSoupDefaultConnect(pURL);
        Document doc = con.get();
        List<TorrentFeedBO> feedBO = getTorrentsFeedHTML(doc);
        if (feedBO.size() > 0) {
            TorrentFeedBO lastFeedItem = feedBO.get(feedBO.size() - 1);
            // getting next page url
            lastFeedItem.nextPageURL = getNextPageURL(doc);
            // getting SORTBY options
            lastFeedItem.sortByList = getSortByCat(doc);
        }
        return feedBO;
    }

    /**
     * Reads the centered cell of the last result row, whose bold text is taken as the current page
     * number, and picks an anchor by that number. For example, with 5 anchors and bold "3" it
     * takes anchor 3, and with bold "1" it takes anchor 0. Any exception, such as a missing cell
     * or non-numeric text, returns the value held so far, which is "" if no anchor was chosen.
     */
    private String getNextPageURL(Document pDoc) {
        String url = "";
        try {
            Elements parent = pDoc.select(QUERY_SELECT_TORRENT);
            Elements pagination = parent.last().getElementsByAttributeValue("style", "text-align:center;").select(QUERY_TAG_A_HREF);
            int size = pagination.size();
            // Integer.parseInt throws NumberFormatException on non-numeric text, which ends in the
            // empty catch below.
            int selectedPage = Integer.parseInt(parent.last().getElementsByAttributeValue("style", "text-align:center;").select("b").first().ownText());
            for (int i = 0; i < size; i++) {
                if (i == selectedPage) {
                    if (i == 1) {
                        // Element.select includes the element itself, so on an anchor this reads
                        // its own href.
                        url = pagination.get(i - 1).select(QUERY_TAG_A_HREF).attr(ATT_HREF);

                    } else {
                        url = pagination.get(i).select(QUERY_TAG_A_HREF).attr(ATT_HREF);
                    }
                    url = URL_BASE_PIRATE_BAY + url;
                    break;
                }

            }
            // No anchor index matched the page number, for example bold "7" with only 5 anchors,
            // so the first global-search link is used instead; Elements.attr reads the first match
            // and gives "" when there is none.
            if (url.equals("")) {
                url = pDoc.select("div.global_search a[href]").attr(ATT_ABS_HREF);
            }
            return url;
        } catch (Exception e) {

        }
        return url;
    }

    public PublishResultHelper getmResultListener() {
        return mResultListener;
    }

    /**
     * Replaces the listener for future publishes, including those of tasks already running.
     */
    public void setmResultListener(PublishResultHelper mResultListener) {
        this.mResultListener = mResultListener;
    }

    /**
     * Turns a URL and a request code into a category menu. url, exceptionMsg and reqCode are set
     * in doInBackground and read in onPostExecute; AsyncTask makes fields set in the background
     * step visible in the UI step.
     */
    private class HTMLCategoryParserTask extends
            AsyncTask<String, Void, List<FeedItem>> {

        String url;
        String exceptionMsg = null;
        /**
         * Stays -1 if the request code cannot be parsed.
         */
        int reqCode = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<FeedItem> doInBackground(String... params) {
            // Empty default, returned when no URL matches or parsing throws.
            List<FeedItem> listFeeds = new ArrayList<FeedItem>(0);
            try {
                url = params[INDEX_URL_ASYNC];
                // Already marked busy when requested, and cleared in onPostExecute. The mark is
                // removed before the result is published, so a listener may request the same URL
                // again right away.
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                // Exact equality against the three constants decides the parser; a URL with extra
                // query text matches none.
                if (url.equals(URL_FEED_MAIN_CATS)) {
                    listFeeds = parseHTML_MenuOfXMLFeedCategories(params[INDEX_URL_ASYNC]);
                } else if (url.equals(URL_VERIRIED_CAT_ALL)) {
                    listFeeds = parseHTML_MenuOfVerifiedTorrents(params[INDEX_URL_ASYNC]);
                } else if (url.equals(URL_BASE_PIRATE_BAY)) {
                    listFeeds = getCatMenuHTMLParser(params[INDEX_URL_ASYNC]);
                }
            } catch (Exception e) {
                Logger.log(Logger.DebugLevel.WARNING, this.getClass().getCanonicalName(), e);
                // Throwable.toString() always includes the class name, so exceptionMsg is non-null
                // after any failure and onPostExecute publishes FAILURE.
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
            removeURL(url);
            if (exceptionMsg != null) {
                // On failure the toast shows the message and listeners get an empty immutable
                // list, never a partial result.
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.FAILURE, exceptionMsg);
                mResultListener.publishCatResult(reqCode, status, Collections.<FeedItem>emptyList());
            } else {
                // The SUCCESS status carries a null message, because exceptionMsg is null on this
                // branch.
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS, exceptionMsg);
                mResultListener.publishCatResult(reqCode, status, result);
            }
        }
    }

    /**
     * Fetches and parses an RSS feed into TorrentFeedBO items on a background thread and publishes
     * them exactly as HTMLCategoryParserTask does.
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
                // The request code is parsed before url is set, so a bad code leaves url null.
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                url = params[INDEX_URL_ASYNC];
                listFeeds = parseXMLfeed(url);
            } catch (XmlPullParserException e) {
                Logger.log(Logger.DebugLevel.WARNING, this.getClass().getCanonicalName(), e);
                exceptionMsg = e.getLocalizedMessage();
            } catch (Exception e) {
                Logger.log(Logger.DebugLevel.WARNING, this.getClass().getCanonicalName(), e);
                // Falls back to toString when the message is null, so a general failure always
                // leaves exceptionMsg set.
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
                mResultListener.publishFeedResult(reqCode, status, Collections.<TorrentFeedBO>emptyList());
            } else {
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, result);
            }
        }

        /**
         * Fetches the feed with jsoup's XML parser, serializes it again, strips matches of
         * Util.REGEX_HTML_TO_XML and feeds the string to a namespace-aware pull parser. A start of
         * item creates a new object, child elements fill its fields, and an end of item adds it to
         * the list. Elements before the first item are read but discarded, because torrentFeedBO
         * is still null then.
         */
        public List<TorrentFeedBO> parseXMLfeed(String pURL)
                throws XmlPullParserException, IOException {

            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            Connection con = Util.jSoupDefaultConnect(pURL).parser(Parser.xmlParser());
            Document doc = con.get();

            // Turning off outline and pretty-printing keeps the serializer from adding indentation
            // whitespace into the text that nextText later returns.
            doc.outputSettings().outline(false);
            doc.outputSettings().prettyPrint(false);

            //need to replace as some characters makes the parser fail
            parser.setInput(new StringReader(doc.outerHtml().replaceAll(Util.REGEX_HTML_TO_XML, "")));
            // Now start parsing:
            List<TorrentFeedBO> torrentsList = new ArrayList<TorrentFeedBO>();
            // Keeps pointing at the last completed item until the next item starts.
            TorrentFeedBO torrentFeedBO = null;
            // Loop starts from START_DOCUMENT, and parser.next() advances one event per pass until
            // the end of the document.
            int eventType = XmlPullParser.START_DOCUMENT;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase(TAG_ITEM)) {
                            torrentFeedBO = new TorrentFeedBO();
                        } else if (tagName.equalsIgnoreCase(TAG_TITLE)) {
                            // Fallback kept when the title's content cannot be read as plain text,
                            // for example when it holds a nested element; only a warning is
                            // logged.
                            String t = "??? --- ????";
                            try {
                                // nextText needs the parser on a START_TAG and leaves it on the
                                // matching END_TAG, so the next() at the bottom of the loop
                                // continues after the element.
                                t = parser.nextText();
                            } catch (XmlPullParserException ex) {
                                Logger.log(Logger.DebugLevel.WARNING, "special characters in title", ex);
                            }
                            if (torrentFeedBO != null)
                                torrentFeedBO.title = t;
                        } else if (tagName.equalsIgnoreCase(TAG_GUID)) {
                            // Unlike the title, an error from nextText here propagates and fails
                            // the whole feed.
                            String t = parser.nextText();
                            if (torrentFeedBO != null)
                                torrentFeedBO.guid = t;
                        } else if (tagName.equalsIgnoreCase(TAG_PUB_DATE)) {
                            String t = parser.nextText();
                            if (torrentFeedBO != null)
                                torrentFeedBO.pubDate = t;
                        } else if (tagName.equalsIgnoreCase(TAG_CATEGORY)) {
                            String t = parser.nextText();
                            if (torrentFeedBO != null)
                                torrentFeedBO.category = t;
                        } else if (tagName.equalsIgnoreCase(TAG_LINK)) {
                            String t = parser.nextText();
                            if (torrentFeedBO != null)
                                torrentFeedBO.link = t;
                        } else if (tagName.equalsIgnoreCase(TAG_ENCLOSURE)) {
                            // getAttributeValue returns null for an absent attribute, so missing
                            // enclosure attributes leave the fields null.
                            String t = parser.getAttributeValue(null, ATT_URL);
                            if (torrentFeedBO != null) {
                                torrentFeedBO.downloadURL = t;
                                t = parser.getAttributeValue(null,
                                        ATT_LENGTH_BYTES);
                                torrentFeedBO.sizeBytes = t;
                                t = parser.getAttributeValue(null,
                                        ATT_CONTENT_TYPE);
                                torrentFeedBO.contentType = t;
                            }
                        } else if (tagName.equalsIgnoreCase(TAG_DESC)) {
                            // Extraction runs even before the first item. For example, a result of
                            // ["1.2","GB","15","3"] gives sizeUnit "1.2 GB", seeds "15" and
                            // leachers "3"; an array shorter than 4 throws and fails the feed.
                            String t = parser.nextText();
                            String[] st = Util.extractTorrentInfoXML(t);
                            if (torrentFeedBO != null) {
                                torrentFeedBO.sizeUnit = st[0] + " " + st[1];
                                torrentFeedBO.seeds = st[2];
                                torrentFeedBO.leachers = st[3];
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Adds the current object only at the end of item, so fields filled after
                        // that end are not added a second time.
                        if (parser.getName().equalsIgnoreCase(TAG_ITEM))
                            torrentsList.add(torrentFeedBO);
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return torrentsList;
        }
    }

    /**
     * Fetches one HTML result page, with its paging and sort options, on a background thread and
     * publishes it as a feed result.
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
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                url = params[INDEX_URL_ASYNC];
                list = getComposedHTMLFeedOfVerifiedTorrents(url);
            } catch (Exception e) {
                // Message, or toString when it is null, so any failure leaves exceptionMsg
                // non-null.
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
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.FAILURE, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, Collections.<TorrentFeedBO>emptyList());
            } else {
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, result);
            }
        }
    }

    /**
     * Fetches torrentFeedBO.link on the calling thread and mutates the object in place.
     * downloadURL becomes the href of the first anchor under ".download", or "" when there is
     * none. Errors are logged, not thrown, and leave downloadURL unchanged.
     */
    @Override
    public TorrentFeedBO parseHTML_MenuOfVerifiedTorrentsDetails(TorrentFeedBO torrentFeedBO) throws IOException {
        try {
            Connection con = Util.jSoupDefaultConnect(torrentFeedBO.link);
            Document redirecDoc = con.get();
            String selectDownloadURL = redirecDoc.select(".download").select(QUERY_TAG_A_HREF).attr(ATT_HREF);
            torrentFeedBO.downloadURL = selectDownloadURL;
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, this.getClass().getCanonicalName(), e);
        }
        return torrentFeedBO;
    }
}
