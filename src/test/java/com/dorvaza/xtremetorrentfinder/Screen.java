package com.dorvaza.xtremetorrentfinder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorvaza.xtremetorrentfinder.activity.HomeActivity;
import com.dorvaza.xtremetorrentfinder.adapter.CatDetailPagerAdapter;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;
import com.dorvaza.xtremetorrentfinder.fragments.MainFragment;
import com.dorvaza.xtremetorrentfinder.fragments.SubCatDetailFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import sitestub.TorrentSiteStub;

/**
 * The host's part for tests and launchers: the sites' stand-in, a mounted SD card, HomeActivity
 * built by Robolectric, and the main looper run while background work finishes.
 */
public final class Screen {

	private static Activity shown;

	private Screen() {
	}

	/** The activity whose screen await draws. */
	public static <T extends Activity> T show(T activity) {
		shown = activity;
		return activity;
	}

	/** Starts the stand-in and HomeActivity, and waits until the first tab's list has filled. */
	public static HomeActivity startHome() throws Exception {
		TorrentSiteStub.start();
		DataContainer.selectedTorrentsType = 0; // a new process starts on the first source
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final HomeActivity activity = home();
		await(() -> list(activity, 0) != null && list(activity, 0).getAdapter().getCount() > 1);
		return activity;
	}

	/** HomeActivity built and started as the launcher does. */
	public static HomeActivity home() {
		return show(Robolectric.buildActivity(HomeActivity.class).setup().get());
	}

	/**
	 * Runs the main looper and its clock, drawing the screen as a device's frames would (which
	 * moves the drawer and runs view animations), until the condition holds, for at most 30 s.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (shown != null) {
				android.view.View screen = shown.getWindow().getDecorView();
				screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("the screen did not fill in time", condition.getAsBoolean());
	}

	/** Taps a drawer group, or a child of it when child >= 0, as a tap on its row does. */
	public static void clickDrawer(HomeActivity activity, int group, int child) {
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_menu_expand_list);
		long packed = ExpandableListView.getPackedPositionForGroup(group);
		if (child >= 0) {
			drawer.expandGroup(group);
			packed = ExpandableListView.getPackedPositionForChild(group, child);
		}
		drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
	}

	/** Opens the drawer with the action bar's home button, picks a source and waits for its list. */
	public static void pickSource(final HomeActivity activity, int group, final String firstTab) throws Exception {
		final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		await(() -> drawer.isDrawerOpen(GravityCompat.START));
		clickDrawer(activity, group, 0);
		final String child = DataUtil.getListItems(activity).get(group).getItems().get(0).getTorrentTypeChildName();
		// the action bar shows the child's name once the drawer has settled closed
		await(() -> child.equals(activity.getSupportActionBar().getTitle()) && firstTab.equals(pager(activity).getAdapter().getPageTitle(0))
				&& list(activity, 0) != null && list(activity, 0).getAdapter().getCount() > 1);
	}

	public static MainFragment main(HomeActivity activity) {
		return (MainFragment) activity.getSupportFragmentManager().findFragmentById(666);
	}

	public static ViewPager pager(HomeActivity activity) {
		return (ViewPager) activity.findViewById(R.id.viewpager);
	}

	/** The fragment of a tab, once the pager has made it. */
	public static SubCatDetailFragment tab(HomeActivity activity, int position) {
		CatDetailPagerAdapter adapter = main(activity).getCatDetailPagerAdapter();
		if (adapter == null) {
			return null;
		}
		for (SubCatDetailFragment fragment : adapter.getFragments()) {
			if (fragment.getArguments().getInt("POSITION") == position && fragment.getListView() != null) {
				return fragment;
			}
		}
		return null;
	}

	public static ListView list(HomeActivity activity, int position) {
		SubCatDetailFragment tab = tab(activity, position);
		return tab == null ? null : tab.getListView();
	}
}
