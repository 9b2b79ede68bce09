/*
 * Loads torrent listings and category menus from the site's HTML pages and RSS feeds in the
 * background, and hands each result to PublishResultHelper under the caller's request code. Each
 * of the three public parse entry points checks mUrlTasks, registers the URL and starts an
 * AsyncTask. That task's doInBackground fetches the page through Util.jSoupDefaultConnect and
 * parses it with jsoup selectors or an XmlPullParser. Every task's onPostExecute then removes the
 * URL from mUrlTasks, shows a toast if an error message was recorded, and publishes either the
 * list it built with SUCCESS or an empty list with FAILURE. mUrlTasks is shared between the
 * calling thread and task callbacks, so it is only touched under its own monitor.
 * parseHTML_MenuOfVerifiedTorrentsDetails instead fetches and fills one item synchronously on the
 * calling thread.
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
 * Holds one context, one result listener and the set of in-flight URLs for all three inner task
 * types. The tasks are inner classes, so they read mUrlTasks, mContext and mResultListener of the
 * parser that started them. NewApi is suppressed for the executeOnExecutor calls, each of which
 * sits behind a HONEYCOMB version check.
 */
@SuppressLint("NewApi")
public class FenopyParser extends AbstractParser {
    
    /**
     * URLs whose background task is still running. Every read and write holds this list's monitor.
     * A URL is added when requested and removed in onPostExecute, so while a load is pending, a
     * second request for the same URL is dropped and gets no callback.
     */
    private final List<String> mUrlTasks = new ArrayList<String>();
    /**
     * Used only for failure toasts in onPostExecute, so it is read on the UI thread after the
     * background work has ended.
     */
    private final Context mContext;
    private ProgressDialog mWaitDialog;
    
    
    /**
     * Prefix for every relative href read from the site; it ends in a slash, so hrefs are appended
     * without one.
     */
    public final String URL_BASE_FENOPY = "https://otorrents.com/";
    /**
     * Also the dispatch key in HTMLCategoryParserTask: a request for exactly this string is parsed
     * as the feed category menu.
     */
    public final String URL_FEED_MAIN_CATS = "https://otorrents.com/";
    /**
     * Dispatch key for the verified-torrents menu, matched by exact string equality in
     * HTMLCategoryParserTask.
     */
    public final String URL_VERIRIED_CAT_ALL = "https://otorrents.com//verified.html";
    public final String URL_RECENT_TORRENTS = "https://otorrents.com//recent.html";
    /**
     * The tag and attribute names below are compared with equalsIgnoreCase against local names in
     * parseXMLfeed.
     */
    public final String TAG_ITEM = "item";
    public final String TAG_TITLE = "title";
    public final String TAG_GUID = "guid";
    public final String TAG_PUB_DATE = "pubDate";
    public final String TAG_CATEGORY = "category";
    public final String TAG_LINK = "link";
    public final String TAG_ENCLOSURE = "enclosure";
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
    /**
     * Joined as base + this + href + ".torrent" to build each listing's download URL in
     * parseTorrentsHTML.
     */
    private final String TORRENT_DOWNLOAD_STRING = "download/[otorrents.com]";
    
    private final String QUERY_SELECT_MAIN_CAT = "div#type-links .type-link";
    private final String QUERY_SELECT_CHILD_TV_SHOWS = "div#feed dl.second";
    private final String QUERY_SELECT_TORRENT = "div#items .items-row .item";
    /**
     * Selects anchors that carry an href; used by both the listing parser and getNextPageURL.
     */
    private final String QUERY_TAG_A_HREF = "a[href]";
    
    private final int INDEX_TV_SHOWS = 8;
    /**
     * Positions in the String[] handed to every task: the URL first, then the request code as a
     * decimal string.
     */
    private final int INDEX_URL_ASYNC = 0;
    private final int INDEX_REQ_CODE_ASYNC = 1;
    private final int LATTEST_TORRENTS=1;
    private final int TOP_TORRENTS=0;
    /**
     * Starts as the shared instance from getInstance(). Tasks read this field only in
     * onPostExecute, so replacing it through the setter before a task finishes sends that task's
     * result to the new helper.
     */
    private  PublishResultHelper mResultListener  = PublishResultHelper.getInstance();
    
    /**
     * Package-private, so instances can only be created from this package.
     */
    FenopyParser(Context pContext) {
        mContext = pContext;
        Log.i("Async################################", "Fenopy Parser Created");
    }
    
    public  Context getContext(){
        return mContext;
    }
    
    @Override
    public void parseMainCategory(int requestCode, String pURL) throws Exception, ExecutionException {
        // Skips the request when the same URL is already loading. The URL is registered here,
        // before the task starts.
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            HTMLCategoryParserTask task = new HTMLCategoryParserTask();
            // executeOnExecutor with the thread pool lets loads of different URLs run side by
            // side; execute() is used only below Honeycomb, where executeOnExecutor is not
            // available.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
            // Argument order must match INDEX_URL_ASYNC and INDEX_REQ_CODE_ASYNC, because the task
            // reads both by those indexes.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { pURL,
                            String.valueOf(requestCode) });}
            else
            {
                task.execute(new String[] { pURL,
                                String.valueOf(requestCode) });
                
            }
        }
    }
    
    /**
     * Same guard and launch pattern as parseMainCategory, but the task parses a torrent listing
     * page and publishes through publishFeedResult.
     */
    @Override
    public void parseHTMLTorrents(int requestCode,String pURL){
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            VerifiedTorrentParserTask task =  new VerifiedTorrentParserTask();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { pURL, String.valueOf(requestCode) });
            }
            else
            {
                task.execute(new String[] { pURL, String.valueOf(requestCode) });
                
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
    
   
    /**
     * Same guard and launch pattern; the task reads the URL as an RSS feed and publishes through
     * publishFeedResult.
     */
    @SuppressLint("NewApi")
    @Override
    public void parseTorrentFeed(int requestCode, String pURL) throws XmlPullParserException, IOException, InterruptedException, ExecutionException {
        if (!isUrlDownloadingDataInProcess(pURL)) {
            addURL(pURL);
            
            
            Log.i("ASYNC--Does not contains url",pURL);
            XMLfeedParserTask task =  new XMLfeedParserTask();
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)   {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { pURL, String.valueOf(requestCode) });
                
            }else {
                
                task.execute(new String[] { pURL, String.valueOf(requestCode) });
            }
            
        }
    }
    
    /**
     * Called only after the caller's own check, and rechecks under the lock so the list never
     * holds the same URL twice.
     */
    private void addURL(String pURL) {
        synchronized (mUrlTasks) {
            // The nested synchronized block in isUrlDownloadingDataInProcess reacquires the
            // monitor already held here, which Java allows because monitors are reentrant.
            if (!isUrlDownloadingDataInProcess(pURL)) {
                Log.i("ASYNC###############################--adding url",pURL);
                mUrlTasks.add(pURL);
            } else
            {
                Log.i("ASYNC###############################--already exist",pURL);
            }
        }
    }
    
    /**
     * List.remove drops only the first equal entry; with a null or unknown URL nothing changes.
     */
    private void removeURL(String pURL) {
        synchronized (mUrlTasks) {
            Log.i("ASYNC##################################--removing url",pURL);
            mUrlTasks.remove(pURL);
        }
    }
    
    /**
     * Locks mUrlTasks so the check sees additions and removals made from other threads.
     */
    @Override
    public boolean isUrlDownloadingDataInProcess(String pURL) {
        synchronized (mUrlTasks) {
            if (mUrlTasks.contains(pURL)) {
                Log.i("isUrlDownloadingDataInProcess##################################----url already exist",pURL);
                return true;
            } else{
                Log.i("isUrlDownloadingDataInProcess##################################----url already NOT exist",pURL);
                return false;
            }
        }
    }
    
    
    
    /**
     * Builds one TorrentFeedBO per listing element, in page order, filling link, downloadURL,
     * title and rating.
     */
    private List<TorrentFeedBO> parseTorrentsHTML(Elements verTorrents){
        
        
        
        int size;
        Iterator<Element> iterator = verTorrents.iterator();
        List<TorrentFeedBO> torrentsList =  new ArrayList<TorrentFeedBO>(verTorrents.size());
        while (iterator.hasNext()) {
            TorrentFeedBO torrentBO =  new TorrentFeedBO();
            Element element = iterator.next();
            try
            {
                // getAllElements includes the listing element itself, so an anchor on that element
                // also counts as a match.
                Elements subElements = element.getAllElements().select(QUERY_TAG_A_HREF);
                size = subElements.size();
                String href;
                
                // jsoup's attr returns an empty string rather than null, and every match carries
                // href, so the first anchor is always taken and the loop stops there. For example,
                // href "abc" gives link URL_BASE_FENOPY + "abc" and downloadURL URL_BASE_FENOPY +
                // TORRENT_DOWNLOAD_STRING + "abc.torrent". With no anchors the loop is skipped and
                // both fields keep their defaults.
                for (int i = 0; i < size; i++) {
                    href = subElements.get(i).attr(ATT_HREF);
                    
                    if(href!=null)
                    {
                        torrentBO.downloadURL = URL_BASE_FENOPY+TORRENT_DOWNLOAD_STRING+href+".torrent";
                        torrentBO.link = URL_BASE_FENOPY+href;
                        
                        break;
                    }
                    
                }
            }
            catch(IndexOutOfBoundsException iex2)
            {
                Logger.log(Logger.DebugLevel.WARNING, "While getting download URL", iex2);
                torrentBO.downloadURL = "";
            }
            
            element.getElementsByAttribute("href").first().ownText();
            // Elements.attr returns the title of the first element that has one, in document order
            // starting with the listing element itself, or an empty string when none does.
            torrentBO.title = element.getAllElements().attr("title");
            // Matches only elements whose class attribute is exactly item-type. When there is
            // none, get(0) throws outside the try, the whole listing fails and the task reports
            // FAILURE.
            torrentBO.rating=element.getElementsByAttributeValue("class", "item-type").get(0).text();
            torrentsList.add(torrentBO);
        }
        return torrentsList;
        
    }
    
    /**
     * Any exception, including a failed fetch, is logged and passed on to the caller, which then
     * reports FAILURE.
     */
    private List<FeedItem> parseHTML_MenuOfXMLFeedCategories(String pURL) throws IOException {
        
        List<FeedItem> feedlist;
        Connection con;
        try {
            con = Util.jSoupDefaultConnect(pURL);
            Document doc = con.get();
            
            // Each top-level link becomes a FeedItem in page order, which is what gives the
            // INDEX_TV_SHOWS position its meaning.
            Elements feedDiv = doc.select(QUERY_SELECT_MAIN_CAT);
            Iterator<Element> iterator = feedDiv.iterator();
            Element element;
            feedlist = new ArrayList<FeedItem>(feedDiv.size());
            FeedItem feeditem;
            
            while (iterator.hasNext()) {
                element = iterator.next();
                feeditem = getFeedItem(element);
                feedlist.add(feeditem);
            }
            
            // Child links are all attached to the top-level entry at INDEX_TV_SHOWS (the ninth).
            // With fewer than nine top-level links, get throws and the whole menu fails.
            Elements childFeedDiv = doc.select(QUERY_SELECT_CHILD_TV_SHOWS);
            int feedDivSize = childFeedDiv.size();
            Iterator<Element> childIterator = childFeedDiv.iterator();
            
            while (childIterator.hasNext()) {
                element = childIterator.next();
                feeditem = getFeedItem(element);
                // feedDivSize, the total number of child links, is passed along with every child.
                feedlist.get(INDEX_TV_SHOWS).addChild(feeditem, feedDivSize);
            }
            
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
            throw e;
        }
        
        return feedlist;
    }
    
    
    /**
     * Builds a menu entry whose own URL is the href under URL_BASE_FENOPY and whose title is the
     * full text of the element and its children. It adds two properties: Top torrents, with every
     * "latest" in the URL replaced by "rating", then Latest torrents with the URL unchanged. An
     * href "tv/latest" gives URL_BASE_FENOPY + "tv/rating" for the top list; with no "latest" in
     * the URL, both properties point to the same page.
     */
    private FeedItem getFeedItem(Element pElement) {
        
        String title = pElement.text();
        String latestTorrentsURL = URL_BASE_FENOPY + pElement.attr(ATT_HREF);
        String latestTorrentsHeading = "Latest torrents";
        
        /**************Top torrents for each link*******************/
        String topTorrentsURL = latestTorrentsURL.replace("latest","rating");
        String topTorrentsHeading = "Top torrents";
        FeedItem feeditem = new FeedItem(title,latestTorrentsURL);
        
        feeditem.addProperty(topTorrentsHeading,topTorrentsURL);
        feeditem.addProperty(latestTorrentsHeading,latestTorrentsURL);
        return feeditem;
    }
    
    /**
     * Fetches the page and reads its sort links; network and HTTP errors from jsoup propagate as
     * IOException.
     */
    private List<SortBy> getSortByCat(String pURL) throws IOException{
        Connection con;
        con = Util.jSoupDefaultConnect(pURL);
        Document doc = con.get();
        return getSortByOptions(doc);
        
    }
    
    
    /**
     * Works on a page that is already fetched, so no second request is made.
     */
    private List<SortBy> getSortByCat(Document pDoc) throws IOException{
        return getSortByOptions(pDoc);
    }
    
    /**
     * Each anchor under div#search ul.sort becomes a SortBy of its own text and URL_BASE_FENOPY +
     * href, in page order.
     */
    private List<SortBy> getSortByOptions(Document pDoc){
        
        List<SortBy> list;
        int sortSize;
        Elements sortByDiv = pDoc.select("div#search ul.sort a[href]");
        
        sortSize = sortByDiv.size();
        
        if(sortSize>0){
            
            list =new ArrayList<SortBy>();
            
            for(int i=0;i<sortSize;i++)
            {
                list.add(new SortBy(sortByDiv.get(i).ownText(), URL_BASE_FENOPY+sortByDiv.get(i).attr("href")));
            }
            
        }else
        {
            // Collections.emptyList is immutable, so callers must not add to the list returned for
            // a page without sort links.
            list=Collections.emptyList();
        }
        
        
        return list;
    }
    
    /**
     * Reads menu entries from the first two div.clmn columns, column one first; with fewer than
     * two columns, get throws IndexOutOfBoundsException.
     */
    private List<FeedItem> getCatMenuHTMLParser(String pURL) throws IOException{
        Connection con;
        
        con = Util.jSoupDefaultConnect(pURL);
        Document doc = con.get();
        
        Elements mainCatDiv = doc.select("div.clmn");
        
        Element element;
        List<FeedItem> feedItems =  new ArrayList<FeedItem>();
        
        
        // Categories from the first two columns
        element=mainCatDiv.get(0);
        addCatItemHTML(element, feedItems);
        
        element =mainCatDiv.get(1);
        addCatItemHTML(element, feedItems);
        
        
        System.out.println(mainCatDiv);
        
        
        return feedItems;
        
    }
    /**
     * When the page has no div.dropbox, last() gives null. The resulting NullPointerException is
     * logged and passed on to the caller.
     */
    private List<FeedItem> parseHTML_MenuOfVerifiedTorrents(String pURL) throws IOException {
        Connection con;
        List<FeedItem> feedItems =  new ArrayList<FeedItem>();
        try {
            con = Util.jSoupDefaultConnect(pURL);
            Document doc = con.get();
            
            // Categories come from the first column of the last dropbox
            Element ele = doc.select("div.dropbox").last().getElementsByAttributeValue("class", "clmn").first();
            addCatItemHTML(ele,feedItems);
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
            throw e;
        }
        
        
        
        return feedItems;
    }
    
    /**
     * Reads every element with href at any depth, in page order. Blacklisted titles are skipped.
     * abs:href resolves the link against the page URL.
     */
    private void addCatItemHTML(Element element, List<FeedItem> item){
        
        // getElementsByAttribute covers the element itself as well as all of its descendants.
        Elements links = element.getElementsByAttribute("href");
        int numCat = links.size();
        
        for (int i = 0; i < numCat; i++) {
            // ownText leaves out text held in nested child tags, so a link whose label sits in a
            // child tag gets an empty title.
            String title = links.get(i).ownText();
            if(links.get(i).hasAttr("href")&&!getBlacklist().contains(title))
            {
                // jsoup's abs:href gives an empty string when the href cannot be resolved to an
                // absolute URL.
                item.add(new FeedItem(title,links.get(i).attr(ATT_ABS_HREF)));}
            
        }
        
    }

    /**
     * Selects every listing item on the page and converts it; an empty selection gives an empty
     * list, never null.
     */
    private List<TorrentFeedBO> getTorrentsFeedHTML(Document pDoc) throws IOException{
        List<TorrentFeedBO> torrentsList =null;
        
        Elements verTorrents = pDoc.select(QUERY_SELECT_TORRENT);
        torrentsList = parseTorrentsHTML(verTorrents);
        
        return torrentsList;
    }
    
    /**
     * Fetches once and reuses the same Document for the items, the next-page URL and the sort
     * options. A page with no items yields an empty list with no paging data.
     */
    private List<TorrentFeedBO> getComposedHTMLFeedOfVerifiedTorrents(String pURL) throws IOException {
        Connection con;
        con = Util.jSoupDefaultConnect(pURL);
        Document doc = con.get();
        
        List<TorrentFeedBO> feedBO = getTorrentsFeedHTML(doc);
        if(feedBO.size()>0)
        {
            // Paging and sort options are carried by the last item
            TorrentFeedBO lastFeedItem = feedBO.get(feedBO.size()-1);
            lastFeedItem.nextPageURL = getNextPageURL(doc);
            lastFeedItem.sortByList = getSortByCat(doc);
        }
        
        return feedBO;
        
    }
    
    
    /**
     * Finds the li that has, or contains, class current and returns URL_BASE_FENOPY plus the href
     * of the first link in the li after it. For items [1][2 current][3], i = 1 matches and the
     * result is built from item 3's link. The loop stops before the last li, so a current last
     * page, or a list of one, falls back to the absolute href of the first link in
     * div.global_search, or to an empty string when that is missing too.
     */
    private String getNextPageURL(Document pDoc) {
        Elements pagination = pDoc.select("ul.pagination li");
        int size = pagination.size();
        int currentSize;
        String url="";
        
        for (int i = 0; i < size - 1; i++) {
            currentSize = pagination.get(i).getElementsByClass("current").size();
            if (currentSize > 0) {
                // If the next li has no link, attr gives an empty string and the result is
                // URL_BASE_FENOPY alone.
                url = pagination.get(i+1).select(QUERY_TAG_A_HREF).attr(ATT_HREF);
                url = URL_BASE_FENOPY+url;
                return url;
            }
            
        }
        if(url.equals("")){
            url = pDoc.select("div.global_search a[href]").attr(ATT_ABS_HREF);
        }
        
        return url;
    }
    
    
    /**
     * Loads one of the category menus. url and reqCode are written in doInBackground and read in
     * onPostExecute, which AsyncTask runs on the UI thread after the background step.
     */
    private class HTMLCategoryParserTask extends AsyncTask<String, Void, List<FeedItem>> {
        
        String exceptionMsg = null;
        String url;
        int reqCode = -1;
        
        @Override
        protected void onPreExecute() {
            
            super.onPreExecute();
        }
        
        /**
         * A URL matching none of the branches yields an empty list reported as SUCCESS.
         */
        @Override
        protected List<FeedItem> doInBackground(String... params) {
            
            List<FeedItem> listFeeds = new ArrayList<FeedItem>(0);
            
            try {
                // url is assigned before reqCode is parsed, so a non-numeric code still lets
                // onPostExecute remove the URL; reqCode then stays -1 and is published as such.
                url = params[INDEX_URL_ASYNC];
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                
                if (url.equals(URL_FEED_MAIN_CATS))
                    listFeeds = parseHTML_MenuOfXMLFeedCategories(params[INDEX_URL_ASYNC]);
                else if (url.equals(URL_VERIRIED_CAT_ALL))
                    listFeeds = parseHTML_MenuOfVerifiedTorrents(params[INDEX_URL_ASYNC]);
                else if ( url.equals(URL_FEED_MAIN_CATS))
                    listFeeds = getCatMenuHTMLParser(params[INDEX_URL_ASYNC]);                  
                
            }catch (Exception e) {
                
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(),e);
                // toString keeps the exception class name, so the toast and the status never carry
                // a null message.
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
            
            // The URL is released before the listener runs, so a request for the same URL made
            // from inside the callback is not dropped.
            removeURL(url);
            if(exceptionMsg != null){
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.FAILURE,exceptionMsg);
                // On failure, any partial list is discarded and an immutable empty list is sent.
                mResultListener.publishCatResult(reqCode,status, Collections.<FeedItem>emptyList());
            }else
            {
                // SUCCESS carries a null message, since exceptionMsg is null on this branch.
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS,exceptionMsg);
                mResultListener.publishCatResult(reqCode,status, result);
            }
        }
        
    }
    
    public PublishResultHelper getmResultListener() {
        return mResultListener;
    }

    public void setmResultListener(PublishResultHelper mResultListener) {
        this.mResultListener = mResultListener;
    }

    
    /**
     * Loads one torrent listing page and publishes it through publishFeedResult, with paging and
     * sort data on its last item.
     */
    private class VerifiedTorrentParserTask extends AsyncTask<String, Void, List<TorrentFeedBO>> {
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
            
            // reqCode is parsed first. If it is not a number, url stays null, so the later
            // removeURL(null) removes nothing.
            try {
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                url=params[INDEX_URL_ASYNC];
                list= getComposedHTMLFeedOfVerifiedTorrents(params[INDEX_URL_ASYNC]);
                
            } catch (Exception e) {
                // Prefers the message text and falls back to toString, so exceptionMsg is non-null
                // after any caught exception and the result is reported as FAILURE.
                exceptionMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                Logger.log(Logger.DebugLevel.WARNING, "VerifiedTorrentParserTask",e);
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
            
            // Released before publishing, so the callback may request the same URL again.
            removeURL(url);
            if(exceptionMsg != null){
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.FAILURE,exceptionMsg);
                mResultListener.publishFeedResult(reqCode,status,Collections.<TorrentFeedBO>emptyList());
            }
            else
            {
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS,exceptionMsg);
                mResultListener.publishFeedResult(reqCode,status,result);
            }
        }
        
        
    }
    
    /**
     * Fetches the item's link page on the calling thread and writes size, seeds, leechers and
     * download URL into the same object it returns. Any exception, including a failed fetch, is
     * logged and not rethrown, so the caller gets back the item with whatever was set before the
     * failure.
     */
    @Override
    public TorrentFeedBO parseHTML_MenuOfVerifiedTorrentsDetails(TorrentFeedBO torrentFeedBO) throws IOException {

        try {
            Connection con = Util.jSoupDefaultConnect(torrentFeedBO.link);
            Document doc = con.get();
            Elements itemDetails=doc.select("div#item-info #item-details #item-details-text");
            Elements labels= itemDetails.select("label");
            Elements values= itemDetails.select("span");
            // Each label is paired with the span one position after it. Labels are compared
            // case-insensitively as whole strings, so "Size" matches without a colon while the
            // other two need one; a match with no later span throws and ends the whole update.
            for(int i=0;i<labels.size();i++)
            {
                if(labels.get(i).text().equalsIgnoreCase("Size"))
                    torrentFeedBO.sizeUnit=values.get(i+1).text();
                if(labels.get(i).text().equalsIgnoreCase("Seeds:"))
                    torrentFeedBO.seeds=values.get(i+1).text();
                if(labels.get(i).text().equalsIgnoreCase("Peers:"))
                    torrentFeedBO.leachers=values.get(i+1).text();
            }
            // When no download link exists, attr gives an empty string and downloadURL becomes
            // URL_BASE_FENOPY alone.
            torrentFeedBO.downloadURL =URL_BASE_FENOPY+ doc.select("div#torrent-files .download").select("a[href]").attr("href");
            
            // Indexes 2, 3 and 4 are counted across the td cells of all rows in div#torrent-files
            // and overwrite the label values. The first missing index throws, leaving earlier
            // assignments, including downloadURL, in place.
            torrentFeedBO.sizeUnit = doc.select("div#torrent-files tbody tr td").get(2).ownText();
            torrentFeedBO.seeds=doc.select("div#torrent-files tbody tr td").get(3).ownText();
            torrentFeedBO.leachers=doc.select("div#torrent-files tbody tr td").get(4).ownText();
            
        } catch (Exception e) {
            Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(), e);
        }
        return torrentFeedBO;
    }
    
    
    /**
     * Reads an RSS feed of torrents; it shares state and the publishing contract with the listing
     * task.
     */
    private class XMLfeedParserTask extends AsyncTask<String, Void, List<TorrentFeedBO>> {
        
        String exceptionMsg = null;
        int reqCode = -1;
        String url;
        
        
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected List<TorrentFeedBO> doInBackground(String... params) {
            
            List<TorrentFeedBO> listFeeds =new ArrayList<TorrentFeedBO>(0);
            
            
            try {
                // reqCode is parsed before url is assigned, so a non-numeric code leaves url null
                // and onPostExecute then removes nothing.
                reqCode = Integer.valueOf(params[INDEX_REQ_CODE_ASYNC]);
                url=params[INDEX_URL_ASYNC];
                listFeeds= parseXMLfeed(url);
                
            } catch (XmlPullParserException e) {
                
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(),e);
                // getLocalizedMessage may be null; then exceptionMsg stays null and onPostExecute
                // reports SUCCESS with the empty list.
                exceptionMsg = e.getLocalizedMessage();
            }
            catch (Exception e) {
                
                Logger.log(Logger.DebugLevel.WARNING, getClass().getCanonicalName(),e);
                // Falls back to toString, so other exceptions always yield a non-null message.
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
            if(exceptionMsg != null){
                Logger.showToast(mContext, exceptionMsg, Toast.LENGTH_LONG);
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.FAILURE,exceptionMsg);
                mResultListener.publishFeedResult(reqCode,status,Collections.<TorrentFeedBO>emptyList());
            }else
            {
                ResponseStatus status = new ResponseStatus(ResponseStatus.RESPONSE_STATUS.SUCCESS,exceptionMsg);
                mResultListener.publishFeedResult(reqCode,status, result);
            }
        }
        
        
        /**
         * Fetches the feed with jsoup's XML parser and reserializes it without pretty printing. It
         * then strips matches of Util.REGEX_HTML_TO_XML and walks the result with a
         * namespace-aware pull parser. Each item element becomes one TorrentFeedBO, added at its
         * end tag, in document order.
         */
        public List<TorrentFeedBO> parseXMLfeed (String pURL) throws XmlPullParserException, IOException {
            
            int eventType;
            String tag_name, t;
            String[] st;
            TorrentFeedBO torrentFeedBO = null;
            List<TorrentFeedBO> torrentsList =  null;
            
            Connection con;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return local names, so prefixed tags are compared
            // on the part after the prefix.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            
            con = Util.jSoupDefaultConnect(pURL).parser(Parser.xmlParser());
            Document doc = con.get();
            // With outline and pretty printing off, serialization adds no indentation or line
            // breaks, so nextText sees text content as fetched.
            doc.outputSettings().outline(false);
            
            doc.outputSettings().prettyPrint(false);
            parser.setInput(new StringReader(doc.outerHtml().replaceAll(Util.REGEX_HTML_TO_XML, "")));
            torrentsList=new ArrayList<TorrentFeedBO>();
            
            // -1 matches no case, so the first pass only calls next(), which moves the parser past
            // the start of the document.
            eventType = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                
                
                switch (eventType) {
                    
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        
                        tag_name = parser.getName();
                        // A new object starts at each item tag, and the null checks below drop
                        // tags seen before the first item, such as channel-level title or link.
                        // torrentFeedBO is not reset at an item's end tag, so a matching tag after
                        // it, before the next item, writes into the item already in the list.
                        if (tag_name.equalsIgnoreCase(TAG_ITEM)) {
                            torrentFeedBO = new TorrentFeedBO();
                        } else if (tag_name.equalsIgnoreCase(TAG_TITLE)) {
                            t = "??? --- ????";
                            try {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the END_TAG case never sees title, guid or the other
                                // text elements.
                                t = parser.nextText();
                                
                            } catch (XmlPullParserException ex2) //special characters
                            {
                                
                                Logger.log(Logger.DebugLevel.WARNING, "special characters in title", ex2);
                            }
                            if (torrentFeedBO != null)
                                torrentFeedBO.title = t;
                        } else if (tag_name.equalsIgnoreCase(TAG_GUID)) {
                            t = parser.nextText();
                            if (torrentFeedBO != null)
                                torrentFeedBO.guid = t;
                        } else if (tag_name.equalsIgnoreCase(TAG_PUB_DATE)) {
                            t = parser.nextText();
                            if (torrentFeedBO != null)
                                torrentFeedBO.pubDate = t;
                        } else if (tag_name.equalsIgnoreCase(TAG_CATEGORY)) {
                            t = parser.nextText();
                            if (torrentFeedBO != null)
                                torrentFeedBO.category = t;
                        } else if (tag_name.equalsIgnoreCase(TAG_LINK)) {
                            t = parser.nextText();
                            if (torrentFeedBO != null)
                                torrentFeedBO.link = t;
                        } else if (tag_name.equalsIgnoreCase(TAG_ENCLOSURE)) {
                            // Attributes are read with no namespace; each of url, length and type
                            // is null when absent.
                            t = parser.getAttributeValue(null, ATT_URL);
                            if (torrentFeedBO != null) {
                                torrentFeedBO.downloadURL = t;
                                t = parser.getAttributeValue(null, ATT_LENGTH_BYTES);
                                torrentFeedBO.sizeBytes = t;
                                t = parser.getAttributeValue(null, ATT_CONTENT_TYPE);
                                torrentFeedBO.contentType = t;
                            }
                        } else if (tag_name.equalsIgnoreCase(TAG_DESC)) {
                            t = parser.nextText();
                            // The extracted array is read at indexes 0 to 3: the first two joined
                            // with a space as sizeUnit, then seeds and leechers. Extraction runs
                            // even when no item has started yet.
                            st = Util.extractTorrentInfoXML(t);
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
                        
                        tag_name = parser.getName();
                        
                        if (tag_name.equalsIgnoreCase(TAG_ITEM)) {
                            // Adds the object created at the matching start tag.
                            torrentsList.add(torrentFeedBO);
                        }
                        
                        break;
                    
                    
                }
                
                eventType = parser.next();
            }
            return torrentsList;
        }
        
    }
    
    
    
    
    
    
    
    
}
