/*
 * Shows the film alert list held in DataContainer and, when a row is tapped, expands that row's
 * toolbar and wires its download and share buttons to the tapped item. Download either hands the
 * item's URL to an app or browser, or fetches it as a torrent file in the background, depending on
 * DataContainer's selected torrent type. Pressing back returns to HomeActivity.
 */
package com.dorvaza.xtremetorrentfinder.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.adapter.CustomTorrentsListAdapter;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;
import com.dorvaza.xtremetorrentfinder.util.DownloadAsyncTask;
import com.dorvaza.xtremetorrentfinder.util.anim.ExpandAnimation;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;

import java.util.ArrayList;
import java.util.List;

public class SchedulerActivity extends SherlockFragmentActivity {

    /**
     * The same list object given to the adapter; click positions index into it.
     */
    ArrayList<TorrentFeedBO> feedBOItems;
    ListView filmAlertsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);

        setFilmAlertsList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (XtremeTorrentFinderApplication.DEBUG) {
            Log.i(getClass().getSimpleName(), "onkeyDown Called");
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishing and then starting HomeActivity replaces this screen; the event still goes
            // on to super.onKeyDown afterwards.
            finish();
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setFilmAlertsList() {
        filmAlertsListView = (ListView) findViewById(android.R.id.list);
        feedBOItems = DataContainer.getFilmAlertList();
        final CustomTorrentsListAdapter customTorrentsListAdapter = new CustomTorrentsListAdapter(this, R.layout.torrent_detail_list_item, R.id.torrent_title, feedBOItems);
        filmAlertsListView.setAdapter(customTorrentsListAdapter);
        filmAlertsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                final View toolbar = view.findViewById(R.id.toolbar);
                final TorrentFeedBO selectedItem = feedBOItems.get(position);
                // The adapter updates the row as the 500 ms expand animation starts, not when it
                // ends.
                ExpandAnimation expandAni = new ExpandAnimation(toolbar, 500);
                expandAni.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        customTorrentsListAdapter.updateView(selectedItem, view, position);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                toolbar.startAnimation(expandAni);

                // Set again on every tap, replacing any listener from an earlier tap, so the
                // buttons act on the item tapped last on this row.
                toolbar.findViewById(R.id.list_item_download_button_id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            Log.i(getClass().getSimpleName(), "selectedItem.downloadURL : " + selectedItem.downloadURL);
                            // Types 0 and 1 treat downloadURL as a link to open; other types
                            // download it as a file.
                            if (DataContainer.selectedTorrentsType == 0 || DataContainer.selectedTorrentsType == 1) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(selectedItem.downloadURL));
                                List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                                if (list.size() > 0) {
                                    startActivity(i);
                                } else {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + selectedItem.downloadURL));
                                    startActivity(browserIntent);
                                }

                            } else {
                                // The context is passed through a static setter before the task is
                                // created and run. The second argument names the saved file, e.g.
                                // title Film gives Film.torrent.
                                DownloadAsyncTask.setContext(SchedulerActivity.this);
                                DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask();
                                downloadAsyncTask.execute(selectedItem.downloadURL, selectedItem.title + ".torrent");
                            }
                        } catch (Exception e) {
                            // Any failure in the block, including no activity for the browser
                            // intent, ends in the same no-handler toast.
                            Toast.makeText(SchedulerActivity.this, getString(R.string.no_activity_handle_string), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                toolbar.findViewById(R.id.list_item_share_button_id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No shareType extra is added here, so ShareViaNFCActivity's check takes
                        // its URI branch for this text.
                        startActivity(Intent.createChooser(DataUtil.createShareIntent(SchedulerActivity.this, selectedItem.title, selectedItem.downloadURL), getString(R.string.share_this_string)));
                    }
                });
            }
        });
    }
}
