/*
 * Shows the torrents of one category in a pull-to-refresh list with a load-more button and, when
 * the category has properties for them, a pair of latest/top buttons. User actions only start
 * parsing through the parser that DataContainer currently selects, and this class does not touch
 * the list when it does so. updateAdapter is how a new batch enters the list: it replaces
 * feedBOItems or appends to it, depending on the loadMore flag set by the action. It also records
 * the next page url in lastPageUrl, which the load-more button later fetches. Tapping a row
 * expands its toolbar, whose buttons open a magnet link, download a .torrent file or share the
 * item.
 */
package com.dorvaza.xtremetorrentfinder.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.adapter.CustomTorrentsListAdapter;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;
import com.dorvaza.xtremetorrentfinder.util.DownloadAsyncTask;
import com.dorvaza.xtremetorrentfinder.util.anim.ExpandAnimation;
import com.dorvaza.xtremetorrentfinder.widget.RefreshableListView;
import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.parser.ExtraTorrentParser;
import com.cymetec.frpd.parser.helper.MyJavaScriptInterface;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.cymetec.frpd.utils.Logger;
import com.cymetec.frpd.utils.Logger.DebugLevel;

import java.util.ArrayList;
import java.util.List;

public class SubCatDetailFragment extends Fragment {

    /**
     * Bundle key for the message that newInstance stores; onCreateView reads back only the
     * position and the feed item.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    FeedItem categoryItem;
    LinearLayout latestTopLayout;
    RelativeLayout torrentItemsProgressDialog;
    /**
     * 0 marks the latest button as selected and any other value marks the top button; it starts at
     * 0.
     */
    int latestTopPosition;
    /**
     * Passed to the parser with every url this fragment loads, except on a pull-to-refresh, which
     * uses the callback's own position.
     */
    int categoryPosition;
    CustomTorrentsListAdapter customTorrentsListAdapter;
    List<TorrentFeedBO> feedBOItems;
    RefreshableListView listView;
    /**
     * Set by a pull-to-refresh and cleared by completeRefreshListViewLoading or by the load-more
     * button.
     */
    private boolean refreshLoading;
    /**
     * Next page url of the last loaded item, written only by isNextPageUrlExist and read by the
     * load-more request.
     */
    String lastPageUrl;
    /**
     * When true, the next updateAdapter appends instead of replacing and then clears this flag.
     */
    private boolean loadMore;

    /**
     * Placeholder text until the share button stores the tapped item's title and download url.
     */
    public String shareTitle = "Share Test";
    public String shareUrl = "Share Url";
    /**
     * Request code that onActivityResult checks before reading the returned path.
     */
    public static final int ACTIVITY_LOAD_FILES = 1000;


    public static final SubCatDetailFragment newInstance(String message,FeedItem categoryItem,int catPosition) {
        SubCatDetailFragment f = new SubCatDetailFragment();
        // The 1 is only an initial capacity; the bundle grows to hold the message, the position
        // and the feed item.
        Bundle bdl = new Bundle(1);
        bdl.putString(EXTRA_MESSAGE, message);
        bdl.putInt("POSITION", catPosition);
        bdl.putParcelable("FEED_ITEM", categoryItem);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requires arguments, as set by newInstance; a fragment created with the bare constructor
        // has none, and this line throws.
        categoryItem = getArguments().getParcelable("FEED_ITEM");
        categoryPosition = getArguments().getInt("POSITION");

        View rootView = inflater.inflate(R.layout.sub_cat_detail_fragment, container, false);
        latestTopLayout = (LinearLayout) rootView.findViewById(R.id.latest_top_layout_id);
        torrentItemsProgressDialog = (RelativeLayout) rootView.findViewById(R.id.cat_progress_bar_layout);
        latestTopLayout.findViewById(R.id.latest_torrent_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Loading...", Toast.LENGTH_SHORT).show();
                // The tag is the url that setLatestTopLayoutState copied from the "Latest
                // torrents" property; if it was never set, the null url fails inside the called
                // method's try and is only logged.
                getTorrentsOfSelectedCategoryWithUrl((String)v.getTag());
                // The selection follows the tap at once, before any result arrives and even when
                // loading fails.
                latestTopPosition = 0;
                setLatestTopForeground();
            }
        });
        latestTopLayout.findViewById(R.id.top_torrent_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Loading...", Toast.LENGTH_SHORT).show();
                getTorrentsOfSelectedCategoryWithUrl((String)v.getTag());
                latestTopPosition = 1;
                setLatestTopForeground();
            }
        });
        listView = (RefreshableListView)rootView.findViewById(android.R.id.list);
        listView.setCatPositionList(categoryPosition);
        listView.setOnRefreshListener(new RefreshableListView.OnRefreshListener(){
            @Override
            public void onRefresh(RefreshableListView listView, int position) {
                // A pull clears loadMore so the batch that comes back replaces the list rather
                // than extending it.
                refreshLoading = true;
                loadMore = false;
                getTorrentsOfSelectedCategory(position);
            }
        });

        listView.getmLoadMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore = true;
                refreshLoading = false;
                getTorrentsOfSelectedCategoryNextPageUrl();
                // Hidden until the next updateAdapter decides from the new last item whether
                // another page exists.
                listView.setLoadMoreButtonVisbility(View.GONE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, final int position, long l) {
                final View toolbar = view.findViewById(R.id.toolbar);
                final TorrentFeedBO selectedItem = feedBOItems.get(position);
                // Expands the row's toolbar over 500 ms, and the adapter redraws the row for the
                // tapped item as the animation starts.
                ExpandAnimation expandAni = new ExpandAnimation(toolbar, 500);
                expandAni.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        customTorrentsListAdapter.updateView(selectedItem, view, position);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                toolbar.startAnimation(expandAni);

                // The download and share listeners are set anew on every tap, so each uses the
                // item tapped last in that row.
                toolbar.findViewById(R.id.list_item_download_button_id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            Log.i(getClass().getSimpleName(),"selectedItem.downloadURL : " +selectedItem.downloadURL);
                            // A null downloadURL throws here and ends in the failure toast below.
                            if(selectedItem.downloadURL.contains("magnet:?")){
                                Intent magnetIntent = new Intent(Intent.ACTION_VIEW);
                                magnetIntent.setData(Uri.parse(selectedItem.downloadURL));
                                PackageManager packageManager = getActivity().getPackageManager();
                                // Only activities matching MATCH_DEFAULT_ONLY count; the magnet
                                // intent is started only when at least one can take it, and
                                // otherwise the dialog below is shown.
                                List<ResolveInfo> activities = packageManager.queryIntentActivities(magnetIntent, PackageManager.MATCH_DEFAULT_ONLY);
                                if(activities.size()>0){
                                    startActivity(magnetIntent);
                                }
                                else{
                                    // no app can open magnet links, offer to install a torrent client
                                    AlertDialog.Builder dialog=new AlertDialog.Builder(getActivity())
                                            .setTitle("Torrent Client?")
                                            .setIcon(R.drawable.info_icon)
                                            .setMessage("No direct download link available for this torrent. Magnet Link available, For that you have to install client app on your device. Download now?")
                                            .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            }).setNeutralButton("BitTorrent", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Both store buttons open an app details page and
                                                    // then close the dialog.
                                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.bittorrent.client"));
                                                    startActivity(marketIntent);
                                                    dialogInterface.dismiss();
                                                }
                                            }).setPositiveButton("uTorrent", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                                    marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.utorrent.client"));
                                                    startActivity(marketIntent);
                                                    dialogInterface.dismiss();
                                                }
                                            });
                                          dialog.show();
                                }
                            }
                            else{
                                // For source 3 the download URL comes from the page link, e.g.
                                // "/torrent/123/name.html" becomes "/download/123/name.torrent".
                                // Only the first "/torrent" and the "html" suffix are replaced.
                                if(DataContainer.selectedTorrentsType==3){
                                    selectedItem.downloadURL = selectedItem.link.replaceFirst("/torrent", "/download").replaceFirst("html$", "torrent");
                                }
                                // The context is set on the class just before each execute; the
                                // saved file name is the item title plus ".torrent".
                                DownloadAsyncTask.setContext(getActivity());
                                new DownloadAsyncTask().execute(selectedItem.downloadURL, selectedItem.title+".torrent");
                            }
                        }
                        catch (Exception e){
                            // Any exception in the branches above ends in this long toast rather
                            // than leaving the handler.
                            Toast.makeText(getActivity(), getString(R.string.file_not_successfully_download), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                toolbar.findViewById(R.id.list_item_share_button_id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped item's title and url are kept in the public share fields as
                        // well as sent to the chooser.
                        shareUrl = selectedItem.downloadURL;
                        shareTitle = selectedItem.title;
                        startActivity(Intent.createChooser(DataUtil.createShareIntent(
                                getActivity(), selectedItem.title,
                                selectedItem.downloadURL), getString(R.string.share_this_string)));
                    }
                });
            }
        });
                // The adapter starts with this empty list; updateAdapter later fills or replaces
                // it.
                feedBOItems = new ArrayList<>();
        customTorrentsListAdapter = new CustomTorrentsListAdapter(container.getContext(), R.layout.torrent_detail_list_item, R.id.torrent_title, feedBOItems);
        listView.setAdapter(customTorrentsListAdapter);

        return rootView;
    }

    public void updateAdapter(List<TorrentFeedBO> items) {
        // Load-more results are appended in place; for example, 20 shown items plus a page of 20
        // gives 40. The flag is then cleared, so the next batch replaces the list unless load more
        // is pressed again.
        if(loadMore){
            loadMore = false;
            feedBOItems.addAll(items);
        }
        else {
            // Any other batch replaces the reference with the caller's own list rather than a
            // copy, so later appends also change that list.
            feedBOItems = items;
        }
        if(XtremeTorrentFinderApplication.DEBUG)
            Logger.i("items in updateAdapter = "+items.size() +" this.items in updateAdapter = "+feedBOItems.size());
        customTorrentsListAdapter.setItems(feedBOItems);
        customTorrentsListAdapter.notifyDataSetChanged();
        // Recomputed from the new last item after every batch, which also refreshes lastPageUrl.
        listView.setLoadMoreState(isNextPageUrlExist());
        setLatestTopLayoutState();
    }


    private boolean isNextPageUrlExist(){
        // Only the last item's nextPageURL counts; when it is null or empty there is no further
        // page, and lastPageUrl keeps its previous value.
        if(feedBOItems.size()>0 && feedBOItems.get(feedBOItems.size()-1).nextPageURL!=null && !feedBOItems.get(feedBOItems.size()-1).nextPageURL.equalsIgnoreCase("")){
            lastPageUrl = feedBOItems.get(feedBOItems.size()-1).nextPageURL;
            return true;
        }
        return false;
    }
    /**
     * Loads the torrents of the category at the given position.
     * @param position
     */
    private void getTorrentsOfSelectedCategory(int position) {
        try {
            // The url decides the parse: any url containing ".xml" is read as a feed, anything
            // else as an HTML page.
            if(categoryItem.getURL().contains(".xml")){
                DataContainer.getSelectedParser(getActivity()).parseTorrentFeed(position, categoryItem.getURL());
            }
            else{
                DataContainer.getSelectedParser(getActivity()).parseHTMLTorrents(position, categoryItem.getURL());
            }
            // When the menu item exists, the share action is pointed at this category's url.
            if(MainFragment.shareMenuItem!=null) {
                ((ShareActionProvider) MainFragment.shareMenuItem.getActionProvider()).setShareIntent(DataUtil.createShareIntent(getActivity(), categoryItem.getTitle(), categoryItem.getURL()));
            }
        } catch (Exception e) {
            // Failures are only logged, so the refresh indicators stay up until
            // completeRefreshListViewLoading is called.
            Logger.log(DebugLevel.WARNING, "", e);
        }
    }

    /**
     * Loads the torrents of the current category from the given url.
     * @param url
     */
    private void getTorrentsOfSelectedCategoryWithUrl(String url) {
        try {
            if(url.contains(".xml")){
                // Same choice as the category load, but for the given url, with the position fixed
                // to categoryPosition.
                DataContainer.getSelectedParser(getActivity()).parseTorrentFeed(categoryPosition, url);
            }
            else{
                DataContainer.getSelectedParser(getActivity()).parseHTMLTorrents(categoryPosition, url);
            }
            if(MainFragment.shareMenuItem!=null) {
                ((ShareActionProvider) MainFragment.shareMenuItem.getActionProvider()).setShareIntent(DataUtil.createShareIntent(getActivity(), categoryItem.getTitle(), url));
            }
        } catch (Exception e) {
            Logger.log(DebugLevel.WARNING, "", e);
        }
    }

    /**
     * Loads the next page of torrents of the current category.
     */
    private void getTorrentsOfSelectedCategoryNextPageUrl() {
        try {
            // Nothing happens until isNextPageUrlExist has found a next page url.
            if(lastPageUrl!=null){
                if(lastPageUrl.contains(".xml")){
                    DataContainer.getSelectedParser(getActivity()).parseTorrentFeed(categoryPosition, lastPageUrl);
                }
                else{
                    if(DataContainer.selectedTorrentsType==3){
                        // the page is loaded in the web view and its html handed to the parser
                        MyJavaScriptInterface htmlout = new MyJavaScriptInterface() {
                            @Override
                            @JavascriptInterface
                            public void processHTML(String html) {
                                Log.i("Util", "processHTML : ");
                                try {
                                    ((ExtraTorrentParser) DataContainer.getSelectedParser(getActivity())).setWebViewLoadedHtml(html);
                                    DataContainer.getSelectedParser(getActivity()).parseHTMLTorrents(categoryPosition,lastPageUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        // The interface is added under the name HTMLOUT on each request for
                        // another page, and then the shared web view loads that page.
                        MainFragment.webView.addJavascriptInterface(htmlout, "HTMLOUT");
                        MainFragment.webView.loadUrl(lastPageUrl);
                    }
                    else{
                        DataContainer.getSelectedParser(getActivity()).parseHTMLTorrents(categoryPosition, lastPageUrl);
                    }
                }
                ((ShareActionProvider) MainFragment.shareMenuItem.getActionProvider()).setShareIntent(DataUtil.createShareIntent(getActivity(), categoryItem.getTitle(), lastPageUrl));
            }
        } catch (Exception e) {
            Logger.log(DebugLevel.WARNING, "", e);
        }
    }

    public RefreshableListView getListView() {
        return listView;
    }

    public void completeRefreshListViewLoading(){
        // Ends the pull-to-refresh and the load-more indicators together.
        listView.completeRefreshing();
        listView.completeLoading();
        refreshLoading = false;
    }

    public void setListView(RefreshableListView listView) {
        this.listView = listView;
    }

    public boolean isRefreshLoading() {
        return refreshLoading;
    }

    public void setRefreshLoading(boolean refreshLoading) {
        this.refreshLoading = refreshLoading;
    }

    public void showLatestTopLayout(){
        if(latestTopLayout!=null)
            latestTopLayout.setVisibility(View.VISIBLE);
    }
    public void hideLatestTopLayout(){
        if(latestTopLayout!=null)
            latestTopLayout.setVisibility(View.GONE);
    }
    public void setLatestTopLayoutState(){
        if(latestTopLayout!=null){
            // With no properties the latest/top buttons are hidden; otherwise each button whose
            // key is present gets that property's url as its tag.
            if(categoryItem.getProperties()==null || categoryItem.getProperties().size()<=0){
                hideLatestTopLayout();
            }
            else{
                showLatestTopLayout();
                if(categoryItem.getProperties().get("Latest torrents")!=null){
                    latestTopLayout.findViewById(R.id.latest_torrent_id).setTag(categoryItem.getProperties().get("Latest torrents"));
                }
                // A missing key leaves the button's earlier tag in place.
                if(categoryItem.getProperties().get("Top torrents")!=null){
                    latestTopLayout.findViewById(R.id.top_torrent_id).setTag(categoryItem.getProperties().get("Top torrents"));
                }
                setLatestTopForeground();
            }
        }
    }
    private void setLatestTopForeground(){
        if(latestTopPosition==0){
            latestTopLayout.findViewById(R.id.latest_torrent_id).setSelected(true);
            latestTopLayout.findViewById(R.id.top_torrent_id).setSelected(false);
        }
        else{
            latestTopLayout.findViewById(R.id.latest_torrent_id).setSelected(false);
            latestTopLayout.findViewById(R.id.top_torrent_id).setSelected(true);
        }
    }
    public void showTorrentItemsProgressDialog(){
        if(torrentItemsProgressDialog!=null)
            torrentItemsProgressDialog.setVisibility(View.VISIBLE);
    }

    public void hideTorrentItemsProgressDialog(){
        if(torrentItemsProgressDialog!=null)
            torrentItemsProgressDialog.setVisibility(View.GONE);
    }

    public List<TorrentFeedBO> getFeedBOItems() {
        return feedBOItems;
    }

    public void setFeedBOItems(List<TorrentFeedBO> feedBOItems) {
        this.feedBOItems = feedBOItems;
    }

    public void filterOnSearchCriteria(String querry){
        customTorrentsListAdapter.filter(querry);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is only read once both codes match; any other result goes straight to super.
        if(resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_LOAD_FILES && data.getExtras() != null) {
            // The returned path is only logged in debug builds and is not used further.
            String filePath = data.getStringExtra("path");
            if(XtremeTorrentFinderApplication.DEBUG)
                Log.i(getClass().getSimpleName(), "onActivityResult --- path : "+filePath);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
