/*
 * Drives HomeActivity over TorrentSiteStub the way a user browses: switching sources in the
 * drawer, loading tabs, latest and top lists, paging, pull to refresh, row details, downloads,
 * sharing, search and sort. Each test begins from Screen.startHome, so the first tab of the Pirate
 * Bay source already holds its rows. The helpers find a tab's list through Screen, read rows as
 * TorrentFeedBO and count the tab fragment's feed items. Tests poll with await because fetches
 * finish in background work that the main looper then delivers.
 */
package com.dorvaza.xtremetorrentfinder.fragments;

import static com.dorvaza.xtremetorrentfinder.Screen.await;
import static com.dorvaza.xtremetorrentfinder.Screen.list;
import static com.dorvaza.xtremetorrentfinder.Screen.pager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.Screen;
import com.dorvaza.xtremetorrentfinder.activity.FilePickerActivity;
import com.dorvaza.xtremetorrentfinder.activity.HomeActivity;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.widget.RefreshableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1 to 11 from HomeActivity, through the sites' stand-in, as a user drives the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

	/**
	 * Rebuilt before every test by start().
	 */
	private HomeActivity activity;

	@Before
	public void start() throws Exception {
		activity = Screen.startHome();
	}

	private static TorrentFeedBO row(ListView list, int position) {
		return (TorrentFeedBO) list.getAdapter().getItem(position);
	}

	/**
	 * Counts the tab fragment's feed items, the data behind the list, not the adapter's rows.
	 */
	private int rows(int tab) {
		return Screen.tab(activity, tab).getFeedBOItems().size();
	}

	/** Taps a row and waits until its toolbar has opened with the details. */
	private View openRow(int tab, int position) throws Exception {
		final ListView list = list(activity, tab);
		// getChildAt takes an index among the visible child views, so this works only for rows on
		// screen.
		final View view = list.getChildAt(position);
		// The position is also passed as the id, so the list's item click listener sees the tap as
		// a real row tap.
		list.performItemClick(view, position, position);
		final View toolbar = view.findViewById(R.id.toolbar);
		// Both the toolbar and the size value must be visible, since the details arrive after the
		// toolbar opens.
		await(() -> toolbar.getVisibility() == View.VISIBLE
				&& view.findViewById(R.id.torrent_size_value).getVisibility() == View.VISIBLE);
		return view;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsPirateBayCategoriesAndFillsTheFirstTab() {
		// The starting source shows nine category tabs, Movies first.
		assertEquals(9, pager(activity).getAdapter().getCount());
		assertEquals("Movies", pager(activity).getAdapter().getPageTitle(0));
		assertEquals("Inception 2010 1080p BluRay x264", row(list(activity, 0), 0).title);
	}

	@Test
	public void drawerSourceLoadsItsCategoriesWithTitleAndLogo() throws Exception {
		// Picking group 1 child 0 loads that source's categories, and the first feed URL shows
		// which source is now active.
		Screen.pickSource(activity, 1, "Movies");
		assertEquals("https://otorrents.com/movies/latest.xml", Screen.main(activity).catFeedItems.get(0).getURL());
		Screen.pickSource(activity, 2, "All");
		assertEquals(activity.getString(R.string.left_menu1_sub_item_1), activity.getSupportActionBar().getTitle());
		View bar = activity.getWindow().getDecorView()
				.findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android"));
		// The logo is read from the action bar view's private mLogo field, since no public getter
		// returns it.
		Drawable logo = ReflectionHelpers.getField(bar, "mLogo");
		assertEquals(R.drawable.logo_yts, shadowOf(logo).getCreatedFromResId());
	}

	@Test
	public void extraTorrentAsksToGoProAndLoadsNothing() throws Exception {
		// Group 3 only raises a dialog: the selected source stays 0 and the tabs keep the first
		// source's titles.
		Screen.clickDrawer(activity, 3, 0);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		assertEquals("Go with Pro!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(0, DataContainer.selectedTorrentsType);
		assertEquals("Movies", pager(activity).getAdapter().getPageTitle(0));
	}

	@Test
	public void anotherTabLoadsItsTorrentsFromItsFeed() throws Exception {
		Screen.pickSource(activity, 1, "Movies");
		assertEquals("https://otorrents.com/music/latest.xml", Screen.main(activity).catFeedItems.get(1).getURL());
		// Tab 1 holds no rows until the pager selects it, so each tab's feed loads on selection.
		assertEquals(0, rows(1));

		pager(activity).setCurrentItem(1);
		await(() -> rows(1) > 0);
		assertEquals("Music", row(list(activity, 1), 0).category);
	}

	@Test
	public void latestAndTopReloadTheListFromTheCategoryURLs() throws Exception {
		// Top and then latest each reload tab 0, and the first title tells which list arrived.
		Screen.tab(activity, 0).getView().findViewById(R.id.top_torrent_id).performClick();
		await(() -> row(list(activity, 0), 0).title.startsWith("The Matrix"));

		Screen.tab(activity, 0).getView().findViewById(R.id.latest_torrent_id).performClick();
		await(() -> row(list(activity, 0), 0).title.startsWith("Inception"));
	}

	@Test
	public void loadMoreAppendsTheNextPageAndPullToRefreshReplacesIt() throws Exception {
		RefreshableListView list = (RefreshableListView) list(activity, 0);
		// Load more appends a page, taking 10 rows to 12, after which the button is gone.
		list.getmLoadMoreButton().performClick();
		await(() -> rows(0) == 12);
		assertEquals(View.GONE, list.getmLoadMoreButton().getVisibility());

		// A drag from y 5 down to y 300 at the top of the list, with down, move and up sharing one
		// down time, triggers pull to refresh.
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, 300, 0));
		// The up event sets the refreshing state at once, before any fetch returns.
		assertTrue(Screen.tab(activity, 0).isRefreshLoading());
		// Refresh replaces the list rather than adding to it: 12 rows drop back to the first
		// page's 10, and load more shows again.
		await(() -> rows(0) == 10 && !Screen.tab(activity, 0).isRefreshLoading());
		assertEquals(View.VISIBLE, list.getmLoadMoreButton().getVisibility());
	}

	@Test
	public void tappingARowOpensItsToolbarWithTheFetchedDetails() throws Exception {
		View row = openRow(0, 0);
		assertEquals("1.65 GB", text(row, R.id.torrent_size_value));
		assertEquals("1520", text(row, R.id.torrent_seeders_value));
		assertEquals("210", text(row, R.id.torrent_leechers_value));
	}

	@Test
	public void aRowTappedBeforeTheListIsFilteredGetsItsOwnDetails() throws Exception {
		final List<Runnable> fetches = new ArrayList<Runnable>();
		// Holding the AsyncTask runnables instead of running them lets the filter change before
		// the detail fetch completes.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		ListView list = list(activity, 0);
		TorrentFeedBO tapped = row(list, 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		await(() -> !fetches.isEmpty());
		// The query leaves only the Matrix rows, so position 0 holds another item by the time the
		// held fetch runs.
		Screen.main(activity).searchView.setQuery("matrix", false);
		fetches.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// The fetched link lands on the tapped object, not on whatever sits at position 0 after
		// filtering.
		assertTrue(tapped.downloadURL.startsWith("magnet:"));
		assertNull(row(list, 0).downloadURL);
	}

	@Test
	public void magnetDownloadOffersATorrentAppOrItsInstall() throws Exception {
		View row = openRow(0, 0);
		await(() -> row(list(activity, 0), 0).downloadURL != null);
		// No app handles the magnet intent yet, so the button shows the Torrent Client? dialog
		// instead.
		row.findViewById(R.id.list_item_download_button_id).performClick();
		assertEquals("Torrent Client?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		Intent magnet = new Intent(Intent.ACTION_VIEW, Uri.parse(row(list(activity, 0), 0).downloadURL));
		ResolveInfo torrentApp = new ResolveInfo();
		torrentApp.activityInfo = new android.content.pm.ActivityInfo();
		torrentApp.activityInfo.packageName = "org.example.torrentapp";
		torrentApp.activityInfo.name = "Main";
		// Registering an app for that exact magnet intent makes the second press start it
		// directly.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(magnet, torrentApp);
		row.findViewById(R.id.list_item_download_button_id).performClick();
		assertEquals(magnet.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void torrentDownloadIsSavedAndGoToFilesOpensThePicker() throws Exception {
		Screen.pickSource(activity, 1, "Movies");
		View row = openRow(0, 0);
		row.findViewById(R.id.list_item_download_button_id).performClick();
		// The file is expected under external storage, in a folder named after the app, as the row
		// title plus .torrent.
		File saved = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)
				+ "/" + row(list(activity, 0), 0).title + ".torrent");
		// The dialog appears after the save, so once it shows, the file should have content.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(saved.length() > 0);

		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FilePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareFromARowAndFromTheActionBar() throws Exception {
		View row = openRow(0, 0);
		row.findViewById(R.id.list_item_share_button_id).performClick();
		// The started activity is a chooser, and its EXTRA_INTENT holds the send intent with the
		// row title as subject.
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Inception 2010 1080p BluRay x264", shared.getStringExtra(Intent.EXTRA_SUBJECT));

		// The action bar's share intent lives in ActionBarSherlock's ActivityChooserModel, reached
		// by reflection; it carries the current category's name and URL.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", android.content.Context.class, String.class);
		get.setAccessible(true);
		Method intent = model.getMethod("getIntent");
		intent.setAccessible(true);
		Intent category = (Intent) intent.invoke(get.invoke(null, activity, null));
		assertEquals("Movies", category.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://thepiratebay.online/browse/movies", category.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void searchFiltersTheListByTitleAndClearingRestoresIt() {
		MainFragment main = Screen.main(activity);
		main.searchView.setQuery("matrix", false);
		// Filtering on "matrix" ignores case and leaves the two Matrix titles out of 10.
		assertEquals(2, rows(0));
		assertTrue(row(list(activity, 0), 0).title.contains("Matrix") && row(list(activity, 0), 1).title.contains("Matrix"));

		main.searchView.setQuery("", false);
		// An empty query brings back all 10 rows.
		assertEquals(10, rows(0));
	}

	@Test
	public void sortMenuReloadsTheListInTheChosenOrderAndHidesWithoutSortLinks() throws Exception {
		assertTrue(Screen.main(activity).mainMenu.findItem(R.id.sort_by_seeders).isVisible());
		shadowOf(activity).clickMenuItem(R.id.sort_by_seeders);
		// Sorting by seeders reloads the list; each row's seeds must not exceed the row before, so
		// the order is descending.
		await(() -> row(list(activity, 0), 0).title.startsWith("The Matrix"));
		for (int i = 1; i < rows(0); i++) {
			assertTrue(Integer.parseInt(row(list(activity, 0), i - 1).seeds) >= Integer.parseInt(row(list(activity, 0), i).seeds));
		}
		assertFalse(row(list(activity, 0), 1).title.startsWith("The Matrix"));
		// The tenth row still carries sortByList, so the reloaded rows keep their sort links.
		assertNotNull(row(list(activity, 0), 9).sortByList);

		// The next source offers no sort links, so its menu hides the sort item.
		Screen.pickSource(activity, 1, "Movies");
		assertFalse(Screen.main(activity).mainMenu.findItem(R.id.sort_by_seeders).isVisible());
	}
}
