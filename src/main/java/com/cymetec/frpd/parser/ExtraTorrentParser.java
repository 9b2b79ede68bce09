/*
 * Scrapes a torrent index site into category menus and torrent lists and hands them to a shared
 * PublishResultHelper. Each public parse method checks mUrlTasks, records the URL and starts an
 * AsyncTask with the URL and request code as string parameters. The task does the fetching and
 * parsing in doInBackground. Then, on the main thread in onPostExecute, it removes the URL and
 * publishes either SUCCESS with the result or FAILURE with an empty list. Menus and torrent tables
 * are read with jsoup CSS selectors, and the RSS path is walked with an XmlPullParser. Two HTML
 * paths parse webViewLoadedHtml instead of fetching, so that field must be set before those
 * requests.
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for one site. Public entry points only start background tasks and return at once, so
 * callers get results later through mResultListener, keyed by the request code they passed in.
 */
@SuppressLint("NewApi")
public class ExtraTorrentParser extends AbstractParser {

    /**
     * URLs requested and not yet published. All access goes through synchronized blocks on this
     * list, because requests add URLs and tasks remove them on the main thread.
     */
    private final List<String> mUrlTasks = new ArrayList<String>();

    private ProgressDialog mWaitDialog;

    /**
     * Prefixed to site-relative hrefs throughout, so an href of "/torrent/1" becomes this value
     * followed by "/torrent/1".
     */
    public final String URL_BASE_EXTRA_TORRENT = "https://extratorrent.ag";
    /**
     * HTMLCategoryParserTask compares its URL to this, URL_VERIRIED_CAT_ALL and
     * URL_BASE_EXTRA_TORRENT by exact string equality to choose a menu parser, so a trailing slash
     * or other variant selects none of them.
     */
    public final String URL_FEED_MAIN_CATS = "https://extratorrent.ag/category/";
    public final String URL_VERIRIED_CAT_ALL = "https://extratorrent.ag/verified.html";
    public final String URL_RECENT_TORRENTS = "https://extratorrent.ag/recent";

    /**
     * Element names matched case-insensitively by parseXMLfeed; only these children of an item are
     * copied into a TorrentFeedBO.
     */
    public final String TAG_ITEM = "item";
    public final String TAG_TITLE = "title";
    public final String TAG_GUID = "guid";
    public final String TAG_PUB_DATE = "pubDate";
    public final String TAG_CATEGORY = "category";
    public final String TAG_LINK = "link";
    public final String TAG_ENCLOSURE = "enclosure";
    /**
     * Attributes read from the enclosure element for the download URL, size in bytes and content
     * type.
     */
    public final String ATT_URL = "url";
    public final String ATT_LENGTH_BYTES = "length";
    public final String ATT_CONTENT_TYPE = "type";
    public final String TAG_DESC = "description";

    private final String ATT_MAIN_CAT = "ta";
    private final String ATT_HREF = "href";
    /**
     * jsoup's "abs:" prefix resolves the href against the document's base URI. Pages fetched
     * through a connection therefore yield full URLs without adding URL_BASE_EXTRA_TORRENT by
     * hand.
     */
    private final String ATT_ABS_HREF = "abs:href";
    private final String ATT_ONCLICK = "onclick";
    private final String ATT_SEEDER = "se";
    private final String ATT_LEACHER = "le";

    private final String TORRENT_DOWNLOAD_STRING = "download/[otorrents.com]";

    /**
     * Selects the main category links in the menu; each match becomes one FeedItem.
     */
    private final String QUERY_SELECT_MAIN_CAT = "div.borderdark table tbody tr td div a.h2";
    /**
     * Selects the TV-show entries, which are attached as children of one main category rather than
     * listed at the top level.
     */
    private final String QUERY_SELECT_CHILD_TV_SHOWS = "div#feed dl.second";
    /**
     * Every row of the torrent table, header rows included; parseTorrentsHTML keeps only rows that
     * have a "tli" cell.
     */
    private final String QUERY_SELECT_TORRENT = "table.tl tbody tr";
    private final String QUERY_TAG_A_HREF = "a[href]";

    /**
     * Position in the filtered category list, counted after the excluded title has been dropped,
     * so removing or adding a kept category shifts which item receives the TV-show children.
     */
    private final int INDEX_TV_SHOWS = 8;
    /**
     * Positions in the String[] that every parse method passes to its task: the URL first, then
     * the request code as text.
     */
    private final int INDEX_URL_ASYNC = 0;
    private final int INDEX_REQ_CODE_ASYNC = 1;
    private final int LATTEST_TORRENTS = 1;
    private final int TOP_TORRENTS = 0;
    /**
     * HTML supplied through setWebViewLoadedHtml. The main-category menu and the verified torrent
     * list parse this text instead of downloading their URL, so it must hold the matching page
     * before those requests start.
     */
    public String webViewLoadedHtml = "";
    /**
     * Shared singleton taken from PublishResultHelper.getInstance(); all three task types publish
     * through it unless setmResultListener replaces it.
     */
    private PublishResultHelper mResultListener;
    public Context mContext;

    ExtraTorrentParser(Context pContext) {
        mResultListener = PublishResultHelper.getInstance();
        this.mContext = pContext;
        Log.i("Async################################", "Fenopy Parser Created");
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void parseMainCategory(int requestCode, String pURL)
            throws Exception, ExecutionException {
        // A URL already in mUrlTasks is ignored, not queued. The URL is recorded here, before the
        // task starts.
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            // On API 11 and later, plain execute runs tasks one after another, so
            // executeOnExecutor with the thread pool lets different URLs load in parallel. Older
            // versions fall back to execute.
            HTMLCategoryParserTask task = new HTMLCategoryParserTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{pURL, String.valueOf(requestCode)});
            } else {
                task.execute(new String[]{pURL, String.valueOf(requestCode)});
            }
        }
    }

    @Override
    public void parseHTMLTorrents(int requestCode, String pURL) {
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            VerifiedTorrentParserTask task = new VerifiedTorrentParserTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{pURL, String.valueOf(requestCode)});
            } else {
                task.execute(new String[]{pURL, String.valueOf(requestCode)});
            }
        }
    }

    @Override
    public String getXMLFeedMainCategoryURL() {
        return URL_FEED_MAIN_CATS;
    }

    public String getVerifiedFeedMainCategoryURL() {
        return URL_VERIRIED_CAT_ALL;
    }

    @SuppressLint("NewApi")
    @Override
    public void parseTorrentFeed(int requestCode, String pURL)
            throws XmlPullParserException, IOException, InterruptedException, ExecutionException {

        // addURL repeats this check inside the lock, so a URL is stored at most once even if two
        // calls pass this test together.
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            Log.i("ASYNC--Does not contains url", pURL);
            XMLfeedParserTask task = new XMLfeedParserTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{pURL, String.valueOf(requestCode)});
            } else {
                task.execute(new String[]{pURL, String.valueOf(requestCode)});
            }
        }
    }

    /**
     * Adds the URL only if it is absent, under the list's lock. The nested call to
     * isUrlDownloadingDataInProcess takes the same monitor again, which Java allows because
     * monitors are reentrant.
     */
    private void addURL(String pURL) {
        synchronized (mUrlTasks) {
            if (!isUrlDownloadingDataInProcess(pURL)) {
                Log.i("ASYNC###############################--adding url",
                        pURL);
                mUrlTasks.add(pURL);
            } else {
                Log.i("ASYNC###############################--already exist",
                        pURL);
            }
        }
    }

    /**
     * Removes one occurrence of the URL; a URL that is not in the list leaves it unchanged. Called
     * only from the tasks' onPostExecute.
     */
    private void removeURL(String pURL) {
        synchronized (mUrlTasks) {
            Log.i("ASYNC##################################--removing url",
                    pURL);
            mUrlTasks.remove(pURL);
        }
    }

    /**
     * True while a task for exactly this URL string has been started and has not yet finished.
     */
    @Override
    public boolean isUrlDownloadingDataInProcess(String pURL) {
        synchronized (mUrlTasks) {
            boolean isContained = false;
            if (mUrlTasks.contains(pURL)) {
                Log.i("isUrlDownloadingDataInProcess##################################----url already exist",
                        pURL);
                isContained = true;
            } else {
                Log.i("isUrlDownloadingDataInProcess##################################----url already NOT exist",
                        pURL);
            }
            return isContained;
        }
    }

    /**
     * Turns table rows into torrents. Rows without a "tli" cell are skipped. A row that throws
     * while being read is printed and dropped, because it is only added after its last field, the
     * magnet link, has been read. The returned list keeps page order.
     */
    private List<TorrentFeedBO> parseTorrentsHTML(Elements verTorrents) {
        Iterator<Element> iterator = verTorrents.iterator();
        List<TorrentFeedBO> torrentsList = new ArrayList<TorrentFeedBO>(
                verTorrents.size());
        while (iterator.hasNext()) {
            TorrentFeedBO torrentBO = new TorrentFeedBO();
            Element element = iterator.next();

            try {
                Elements subElements = element.getAllElements().select(
                        QUERY_TAG_A_HREF);
                int size = subElements.size();
                // The loop stops at the first anchor, so link starts as the row's first href. The
                // "tli" branch below overwrites it for rows that are kept.
                for (int i = 0; i < size; i++) {
                    String href = subElements.get(i).attr(ATT_HREF);
                    if (href != null) {
                        torrentBO.link = URL_BASE_EXTRA_TORRENT + href;
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException iex) {
                Logger.log(Logger.DebugLevel.WARNING, "While getting download URL", iex);
                torrentBO.downloadURL = "";
            }
            //title
            try {
                // The cell's first anchor normally holds the title. When that anchor's href
                // contains "comments", the second anchor is used instead. For example, with
                // anchors [".../comments", "/torrent/5/x.html"], title and link come from the
                // second one.
                if (element.getElementsByClass("tli").size() > 0) {
                    if (!element.getElementsByClass("tli").get(0).getElementsByTag("a").get(0)
                            .attr("href").contains("comments")) {
                        torrentBO.title = element.getElementsByClass("tli").get(0).getElementsByTag("a").first()
                                .ownText();
                        torrentBO.link = URL_BASE_EXTRA_TORRENT + element.getElementsByClass("tli").get(0)
                                .getElementsByTag("a").first().attr("href");
                    } else {
                        if (element.getElementsByClass("tli").get(0).getElementsByTag("a").size() > 1) {
                            torrentBO.title = element.getElementsByClass("tli").get(0)
                                    .getElementsByTag("a").get(1).ownText();
                            torrentBO.link = URL_BASE_EXTRA_TORRENT
                                    + element.getElementsByClass("tli").get(0)
                                    .getElementsByTag("a").get(1).attr("href");
                        }
                    }
                    if (element.getElementsByClass("detDesc") != null &&
                            element.getElementsByClass("detDesc").size() > 0) {
                        // The date is the detDesc element's own text joined by a space to the text
                        // of its first href-bearing descendant. If that descendant is missing,
                        // first() returns null, the row throws and it is dropped.
                        torrentBO.pubDate = element.getElementsByClass("detDesc")
                                .first().ownText() + " " + element.getElementsByClass("detDesc")
                                .first().getElementsByAttribute("href").first().ownText();
                    }
                    // seeds
                    if (element.getElementsByClass("sy").size() > 0) {
                        // Seeds come from the "sy" cell, or else the "sn" cell. The cell just
                        // before it supplies sizeUnit and the one before that supplies rating, so
                        // these fields depend on that column order.
                        torrentBO.seeds = element.getElementsByClass("sy").get(0).ownText();
                        torrentBO.sizeUnit = element.getElementsByClass("sy").get(0).previousElementSibling().ownText();
                        torrentBO.rating = element.getElementsByClass("sy").get(0).previousElementSibling().
                                previousElementSibling().ownText();
                    } else if (element.getElementsByClass("sn").size() > 0) {
                        torrentBO.seeds = element.getElementsByClass("sn").get(0).ownText();
                        torrentBO.sizeUnit = element.getElementsByClass("sn").get(0).previousElementSibling().ownText();
                        torrentBO.rating = element.getElementsByClass("sn").get(0).previousElementSibling().
                                previousElementSibling().ownText();
                    }
                    //leachers
                    if (element.getElementsByClass("ly").size() > 0) {
                        // Leechers come from the "ly" cell, or else the "ln" cell; if neither
                        // exists, the field stays unset.
                        torrentBO.leachers = element.getElementsByClass("ly").get(0).ownText();
                    } else if (element.getElementsByClass("ln").size() > 0) {
                        torrentBO.leachers = element.getElementsByClass("ln").get(0).ownText();
                    }
                    // get(0) throws when the row has no element titled "Magnet Link". The catch
                    // below then drops the row, since the add on the next line is never reached.
                    torrentBO.downloadURL = element.getElementsByAttributeValue("title", "Magnet Link")
                            .get(0).attr("href");
                    torrentsList.add(torrentBO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return torrentsList;
    }

    /**
     * Builds the main category menu from webViewLoadedHtml; pURL is not read. Categories are
     * collected first, then the TV-show entries are attached to the item at INDEX_TV_SHOWS.
     */
    private List<FeedItem> parseHTML_MenuOfXMLFeedCategories(String pURL)
            throws IOException {

        List<FeedItem> feedlist;
        try {
            Document doc = Jsoup.parse(webViewLoadedHtml);
            Elements feedDiv = doc.select(QUERY_SELECT_MAIN_CAT);
            Iterator<Element> iterator = feedDiv.iterator();
            feedlist = new ArrayList<FeedItem>(feedDiv.size());
            while (iterator.hasNext()) {

                FeedItem feeditem = getFeedItem(iterator.next());

                // Drops the one category whose title matches this word, ignoring case, before
                // indexes are counted.
                if (!feeditem.getTitle().equalsIgnoreCase("Porn")) {
                    feedlist.add(feeditem);
                }
            }
            // now add sub-folder TV-SHOWS
            Elements feedDiv1 = doc.select(QUERY_SELECT_CHILD_TV_SHOWS);
            int feedDivSize = feedDiv1.size();
            Iterator<Element> iterator1 = feedDiv1.iterator();
            while (iterator1.hasNext()) {
                FeedItem feeditem = getFeedItem(iterator1.next());
                // TV-show entries are attached as children of the ninth kept category. With fewer
                // than nine categories this throws, and the catch below passes the error on.
                feedlist.get(INDEX_TV_SHOWS).addChild(feeditem, feedDivSize);
            }
        } catch (Exception e) {
            // Any failure is logged and passed on, so the task reports FAILURE.
            Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
            throw e;
        }
        return feedlist;

    }

    /**
     * The title is the element's full text, descendants included. The link is
     * URL_BASE_EXTRA_TORRENT plus the href of the first anchor at or below the element. With no
     * anchor, first() returns null and the call throws.
     */
    private FeedItem getFeedItem(Element pElement) {
        String title = pElement.text();
        FeedItem feeditem = new FeedItem(title, URL_BASE_EXTRA_TORRENT
                + pElement.select("a").first().attr("href"));
        return feeditem;
    }

    /**
     * Fetches the page itself; the overload below reuses a document that is already parsed.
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
     * Each link under "div#search ul.sort" becomes a SortBy with its own text as the label and
     * URL_BASE_EXTRA_TORRENT plus its href as the target. For example, a link "Seeds" with href
     * "/x?s=seeds" gives ("Seeds", base + "/x?s=seeds"). With no links, the result is the
     * immutable Collections.emptyList(), so callers must not add to it.
     */
    private List<SortBy> getSortByOptions(Document pDoc) {
        Elements sortByDiv = pDoc.select("div#search ul.sort a[href]");

        List<SortBy> list;
        int sortSize = sortByDiv.size();
        if (sortSize > 0) {
            list = new ArrayList<SortBy>();

            for (int i = 0; i < sortSize; i++) {
                list.add(new SortBy(sortByDiv.get(i).ownText(), URL_BASE_EXTRA_TORRENT
                        + sortByDiv.get(i).attr("href")));
            }
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    /**
     * Fetches pURL and reads the first two "div.clmn" columns in order, so the menu lists column
     * one's links before column two's. A page with fewer than two columns throws
     * IndexOutOfBoundsException, which the task reports as FAILURE.
     */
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

    private List<FeedItem> parseHTML_MenuOfVerifiedTorrents(String pURL)
            throws IOException {
        List<FeedItem> feedItems = new ArrayList<FeedItem>();
        try {
            // Unlike the other two menu paths, this one downloads pURL live.
            Connection con = Util.jSoupDefaultConnect(pURL);
            Document doc = con.get();
            Elements mainCatDiv = doc.select("div.dropbox");
            // Uses the first "clmn" element inside the last "div.dropbox". Failures are logged and
            // passed on to the caller.
            Element ele = mainCatDiv.last();
            ele = ele.getElementsByAttributeValue("class", "clmn").first();
            addCatItemHTML(ele, feedItems);
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
            throw e;
        }
        return feedItems;
    }

    private void addCatItemHTML(Element element, List<FeedItem> item) {
        // Reads every href-bearing descendant, nested or not, in page order. Those whose title is
        // blacklisted are skipped.
        Elements links = element.getElementsByAttribute(ATT_HREF);
        int numCat = links.size();

        for (int i = 0; i < numCat; i++) {
            String title = links.get(i).ownText();
            if (links.get(i).hasAttr(ATT_HREF) // remove explicit
                    // content and category
                    && !getBlacklist().contains(title)) {
                // Uses abs:href so the stored link is absolute, resolved against the fetched
                // page's URL.
                item.add(new FeedItem(title, links.get(i).attr(ATT_ABS_HREF)));
            }
        }
    }

    /**
     * Selects every table row and passes them to parseTorrentsHTML; pDoc is not changed.
     */
    private List<TorrentFeedBO> getTorrentsFeedHTML(Document pDoc)
            throws IOException {
        Elements verTorrents = pDoc.select(QUERY_SELECT_TORRENT);

        List<TorrentFeedBO> torrentsList = parseTorrentsHTML(verTorrents);

        return torrentsList;
    }

    /**
     * Parses webViewLoadedHtml; pURL is not read. Only the last torrent carries the next-page URL
     * and sort options, so an empty list carries neither and callers cannot page further.
     */
    private List<TorrentFeedBO> getComposedHTMLFeedOfVerifiedTorrents(
            String pURL) throws IOException {

        Document doc = Jsoup.parse(webViewLoadedHtml);
        List<TorrentFeedBO> feedBO = getTorrentsFeedHTML(doc);

        if (feedBO.size() > 0) { // last item gets to hold additional
            // information for pagination and sort by
            TorrentFeedBO lastFeedItem = feedBO.get(feedBO.size() - 1);
            lastFeedItem.nextPageURL = getNextPageURL(doc);
            lastFeedItem.sortByList = getSortByCat(doc);
        }
        return feedBO;
    }

    /**
     * Takes the element right after the first "pager_no_link" element and prefixes its href with
     * URL_BASE_EXTRA_TORRENT. For href "/page/3", the result is base + "/page/3". When that
     * element or its sibling is missing, the exception is swallowed and "" is returned. A sibling
     * without href gives the base URL alone, since attr returns "".
     */
    private String getNextPageURL(Document pDoc) {
        String url = "";
        try {
            url = pDoc.getElementsByClass("pager_no_link").get(0)
                    .nextElementSibling().attr(ATT_HREF);
            url = URL_BASE_EXTRA_TORRENT + url;
        } catch (Exception e) {
        }
        return url;
    }

    public PublishResultHelper getmResultListener() {
        return mResultListener;
    }

    public void setmResultListener(PublishResultHelper mResultListener) {
        this.mResultListener = mResultListener;
    }

    @Override
    public TorrentFeedBO parseHTML_MenuOfVerifiedTorrentsDetails(TorrentFeedBO torrentFeedBO) throws IOException {
        try {
            Connection con = Util.jSoupDefaultConnect(torrentFeedBO.link);
            Document doc = con.get();
            torrentFeedBO.downloadURL = doc.select(".download")
                    .select("a[href]").attr(ATT_HREF);
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
        }
        return torrentFeedBO;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public String getWebViewLoadedHtml() {
        return webViewLoadedHtml;
    }

    public void setWebViewLoadedHtml(String webViewLoadedHtml) {
        this.webViewLoadedHtml = webViewLoadedHtml;
    }

    /**
     * Background loader for the verified torrent list. exceptionMsg set to non-null marks a
     * failure; url and reqCode are read in onPostExecute.
     */
    private class VerifiedTorrentParserTask extends
            AsyncTask<String, Void, List<TorrentFeedBO>> {
        String exceptionMsg = null;
        String url;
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
                // Falls back to toString when the message is null, so any caught exception leaves
                // exceptionMsg non-null and leads to FAILURE.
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
            // Removing the URL before publishing means a listener can request the same URL again
            // from inside its callback without the request being ignored as still running.
            removeURL(url);

                /*
                    Without a parsing error the result counts as a success,
                    even if the list is empty.
                */
            if (exceptionMsg != null) {
                // A failure shows the message as a long toast and publishes an empty immutable
                // list under the same request code.
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(
                        ResponseStatus.RESPONSE_STATUS.FAILURE, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status,
                        Collections.<TorrentFeedBO>emptyList());

            } else {
                ResponseStatus status = new ResponseStatus(
                        ResponseStatus.RESPONSE_STATUS.SUCCESS, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, result);
            }

        }
    }

    /**
     * Background loader for an RSS feed. It follows the same publish and URL-removal protocol as
     * VerifiedTorrentParserTask, but parses XML through parseXMLfeed.
     */
    private class XMLfeedParserTask extends
            AsyncTask<String, Void, List<TorrentFeedBO>> {
        String exceptionMsg = null;
        String url;
        int reqCode = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<TorrentFeedBO> doInBackground(String... params) {
            List<TorrentFeedBO> listFeeds = new ArrayList<TorrentFeedBO>(0);
            try {
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                url = params[INDEX_URL_ASYNC];
                listFeeds = parseXMLfeed(url);
            } catch (XmlPullParserException e) {
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
                exceptionMsg = e.getLocalizedMessage();
            } catch (Exception e) {
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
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
                ResponseStatus status = new ResponseStatus(
                        ResponseStatus.RESPONSE_STATUS.FAILURE, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status,
                        Collections.<TorrentFeedBO>emptyList());
            } else {
                ResponseStatus status = new ResponseStatus(
                        ResponseStatus.RESPONSE_STATUS.SUCCESS, exceptionMsg);
                mResultListener.publishFeedResult(reqCode, status, result);
            }
        }

        /**
         * Downloads the feed with jsoup's XML parser and turns off outline and pretty printing, so
         * the serialised text keeps the source's text layout. It removes matches of
         * Util.REGEX_HTML_TO_XML and feeds the result to a namespace-aware pull parser. Each item
         * element produces one TorrentFeedBO, appended when its end tag is reached.
         */
        public List<TorrentFeedBO> parseXMLfeed(String pURL)
                throws XmlPullParserException, IOException {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            Connection con = Util.jSoupDefaultConnect(pURL).parser(Parser.xmlParser());
            // trim xml
            Document doc = con.get();
            doc.outputSettings().outline(false);
            doc.outputSettings().prettyPrint(false);

            parser.setInput(new StringReader(doc.outerHtml().replaceAll(
                    Util.REGEX_HTML_TO_XML, "")));

            List<TorrentFeedBO> torrentsList = new ArrayList<TorrentFeedBO>();
            TorrentFeedBO torrentFeedBO = null;

            // Starting at -1 matches no case, so the first pass only calls parser.next() to reach
            // the first real event.
            int eventType = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        // An item start tag begins a new torrent. Until the first one appears,
                        // torrentFeedBO is null and channel-level title, link and other tags are
                        // read but discarded.
                        if (tagName.equalsIgnoreCase(TAG_ITEM)) {
                            torrentFeedBO = new TorrentFeedBO();
                        } else if (tagName.equalsIgnoreCase(TAG_TITLE)) {
                            String t = null;
                            try {
                                // nextText returns the element's text and leaves the parser on its
                                // end tag, so the next() at the bottom of the loop moves past it.
                                // When the title cannot be read, a fixed placeholder is stored
                                // instead.
                                t = parser.nextText();
                            } catch (XmlPullParserException ex) {
                                Logger.log(Logger.DebugLevel.WARNING, "special characters in title", ex);
                                t = "??? --- ????";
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
                            // Enclosure data lives in attributes, not text, so getAttributeValue
                            // is used and the parser stays on the start tag.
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
                            String t = parser.nextText();
                            // Indexes 0 and 1 of the extracted array are joined into sizeUnit, 2
                            // is seeds and 3 is leechers, so the array must hold at least four
                            // entries.
                            String[] st = Util.extractTorrentInfoXML(t);
                            if (torrentFeedBO != null) {
                                torrentFeedBO.sizeUnit = st[0] + " " + st[1];
                                torrentFeedBO.seeds = st[2];
                                torrentFeedBO.leachers = st[3];
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        // Appends the torrent that is in progress; fields seen since its start tag
                        // are included.
                        if (parser.getName().equalsIgnoreCase(TAG_ITEM)) {
                            torrentsList.add(torrentFeedBO);
                        }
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
     * Background loader for category menus. It chooses a parser by exact URL: URL_FEED_MAIN_CATS
     * reads the stored HTML, URL_VERIRIED_CAT_ALL fetches the verified menu and
     * URL_BASE_EXTRA_TORRENT fetches the two-column menu. Any other URL returns an empty list that
     * is published as SUCCESS.
     */
    private class HTMLCategoryParserTask extends
            AsyncTask<String, Void, List<FeedItem>> {
        String exceptionMsg = null;
        String url;
        int reqCode = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<FeedItem> doInBackground(String... params) {
            List<FeedItem> listFeeds = new ArrayList<FeedItem>(0);
            try {
                url = params[INDEX_URL_ASYNC];
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                if (url.equals(URL_FEED_MAIN_CATS)) {
                    listFeeds = parseHTML_MenuOfXMLFeedCategories(params[INDEX_URL_ASYNC]);
                } else if (url.equals(URL_VERIRIED_CAT_ALL)) {
                    listFeeds = parseHTML_MenuOfVerifiedTorrents(params[INDEX_URL_ASYNC]);
                } else if (url.equals(URL_BASE_EXTRA_TORRENT)) {
                    listFeeds = getCatMenuHTMLParser(params[INDEX_URL_ASYNC]);
                }
            } catch (Exception e) {
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
                // Uses toString, which includes the exception class name, so the toast still has
                // text when the message is null.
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
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(
                        ResponseStatus.RESPONSE_STATUS.FAILURE, exceptionMsg);
                // Menu results go through publishCatResult rather than publishFeedResult, so
                // listeners receive FeedItem lists separately from torrent lists.
                mResultListener.publishCatResult(reqCode, status,
                        Collections.<FeedItem>emptyList());
            } else {
                ResponseStatus status = new ResponseStatus(
                        ResponseStatus.RESPONSE_STATUS.SUCCESS, exceptionMsg);
                mResultListener.publishCatResult(reqCode, status, result);
            }
        }
    }


}
