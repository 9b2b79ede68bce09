/*
 * Drives HomeActivity through the Screen helpers along three user paths: the back key's exit
 * confirmation, the seventh drawer group opening a store page, and the ad fragment counting
 * interstitial requests as pages change. Screen.home only builds the activity. Screen.startHome
 * also starts TorrentSiteStub and waits until the first tab's list has filled, and the ad test
 * needs that filled pager.
 */
package com.dorvaza.xtremetorrentfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dorvaza.xtremetorrentfinder.activity.HomeActivity;
import com.dorvaza.xtremetorrentfinder.fragments.AdFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Test
	public void backAsksBeforeExitingAndClosesOnlyOnYes() {
		HomeActivity activity = Screen.home();
		// The first pass answers No (the negative button), so the activity must keep running; the
		// second pass answers Yes, and only then does finishing turn true, as checked after the
		// loop.
		for (int i = 0; i < 2; i++) {
			// Both halves of the key press are sent, as a device would, so a handler on either
			// DOWN or UP sees it.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertFalse(activity.isFinishing());
			dialog.getButton(i == 0 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the click posted, so the dialog has closed
			// before isShowing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreFromUsOpensTheStorePage() {
		HomeActivity activity = Screen.home();
		// Group 6 is the seventh and last drawer group; child -1 taps the group row itself.
		Screen.clickDrawer(activity, 6, -1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("play.google.com", started.getData().getHost());
	}

	@Test
	public void adBannerShowsAndTheFirstPageChangeAsksForAnInterstitial() throws Exception {
		HomeActivity activity = Screen.startHome();
		AdFragment ad = (AdFragment) Screen.main(activity).getChildFragmentManager().findFragmentById(R.id.adFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adFragment).getVisibility());
		ViewPager pager = Screen.pager(activity);
		// Going to page 1 and back makes two page changes, yet the count must be 1, so only the
		// first change asks for an interstitial.
		pager.setCurrentItem(1);
		pager.setCurrentItem(0);
		assertEquals(1, ad.interstitialRequests);
	}
}
