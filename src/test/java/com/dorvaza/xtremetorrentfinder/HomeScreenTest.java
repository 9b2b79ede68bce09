package com.dorvaza.xtremetorrentfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.dorvaza.xtremetorrentfinder.activity.HomeActivity;
import com.dorvaza.xtremetorrentfinder.fragments.AdFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sitestub.TorrentSiteStub;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Clicks a drawer group, or a child of it when child >= 0, as a tap on its row does. */
	static void clickDrawer(HomeActivity activity, int group, int child) {
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_menu_expand_list);
		long packed = ExpandableListView.getPackedPositionForGroup(group);
		if (child >= 0) {
			drawer.expandGroup(group);
			packed = ExpandableListView.getPackedPositionForChild(group, child);
		}
		drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
	}

	@Test
	public void backAsksBeforeExitingAndClosesOnlyOnYes() {
		HomeActivity activity = home();
		for (int i = 0; i < 2; i++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertFalse(activity.isFinishing());
			dialog.getButton(i == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreFromUsOpensTheStorePage() {
		HomeActivity activity = home();
		clickDrawer(activity, 6, -1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("play.google.com", started.getData().getHost());
	}

	@Test
	public void adBannerShowsAndTheFirstPageChangeAsksForAnInterstitial() throws Exception {
		TorrentSiteStub sites = TorrentSiteStub.start();
		try {
			HomeActivity activity = home();
			Fragment main = activity.getSupportFragmentManager().findFragmentById(666); // HomeActivity's frame
			AdFragment ad = (AdFragment) main.getChildFragmentManager().findFragmentById(R.id.adFragment);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.adFragment).getVisibility());
			ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
			SchedulerTest.await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
			pager.setCurrentItem(1);
			pager.setCurrentItem(0);
			assertEquals(1, ad.interstitialRequests);
		} finally {
			sites.stop();
		}
	}
}
