/*
 * Exercises SchedulerService and SchedulerActivity against TorrentSiteStub, which is started once
 * for the class and stopped after it. runService resets DataUtil, stores the alert names and the
 * selected source, empties the shared DataContainer alert list, creates the service, and waits
 * until that list holds a match. The first test checks that the matched name leaves the stored
 * alerts, that a notification opens SchedulerActivity, and that the row downloads a magnet link
 * and shares it. The second checks that a different selected source still yields the Pirate Bay
 * title and a download dialog leading to FilePickerActivity.
 */
package com.dorvaza.xtremetorrentfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.dorvaza.xtremetorrentfinder.activity.FilePickerActivity;
import com.dorvaza.xtremetorrentfinder.activity.SchedulerActivity;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.service.SchedulerService;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import sitestub.TorrentSiteStub;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

	private static TorrentSiteStub sites;

	@BeforeClass
	public static void startSites() throws Exception {
		sites = TorrentSiteStub.start();
	}

	@AfterClass
	public static void stopSites() {
		sites.stop();
	}

	/** Runs the service, as Android creates it, with these alert names until it has found one. */
	private static void runService(int selectedSource, String... names) throws Exception {
		// DataUtil is reset through FilmAlertsTest's helper before init, so alert names left by
		// another test do not carry over.
		FilmAlertsTest.resetDataUtil();
		DataUtil.init(RuntimeEnvironment.getApplication());
		for (String name : names) {
			DataUtil.addFilmInFilmAlertServiceString(name);
		}
		// The service reads this shared field; the second test sets 2 here yet still expects a
		// Pirate Bay title.
		DataContainer.selectedTorrentsType = selectedSource;
		// An empty list lets the wait below tell when the service has added its first match.
		DataContainer.setFilmAlertList(new ArrayList<TorrentFeedBO>());

		// Only create() is called; destroy() after the wait ends the service before the assertions
		// run.
		ServiceController<SchedulerService> service = Robolectric.buildService(SchedulerService.class).create();
		Screen.await(() -> !DataContainer.getFilmAlertList().isEmpty());
		service.destroy();
	}

	@Test
	public void serviceNotifiesAMatchingRecentTitleAndSchedulerActivityOffersIt() throws Exception {
		// With "Dune" and "sintel" watched, only Sintel matches, with case ignored, and the stored
		// string then keeps just "Dune", so a matched name is taken off the watch list.
		runService(0, "Dune", "sintel");
		assertEquals("Sintel 2010 1080p", DataContainer.getFilmAlertList().get(0).title);
		assertEquals("Dune", DataUtil.getFilmAlertServiceString());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// getSavedIntent reads back the Intent inside the notification's PendingIntent, so the
		// activity is started exactly as a tap on it would start it.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SchedulerActivity.class.getName(), open.getComponent().getClassName());

		Activity activity = Screen.show(Robolectric.buildActivity(SchedulerActivity.class, open).setup().get());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Idling lets the list lay out its rows before getChildAt(0) is read.
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(0);
		// The row click starts a background detail fetch, and the download button is pressed only
		// after that fetch has set downloadURL.
		list.performItemClick(row, 0, 0);
		Screen.await(() -> DataContainer.getFilmAlertList().get(0).downloadURL != null);
		row.findViewById(R.id.list_item_download_button_id).performClick();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().contains("magnet:"));
		row.findViewById(R.id.list_item_share_button_id).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		// Sharing wraps the send intent in a chooser, so the link is read from the inner
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(DataContainer.getFilmAlertList().get(0).downloadURL,
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void serviceWatchesPirateBayWhateverSourceIsSelected() throws Exception {
		runService(2, "inception");
		assertEquals("Inception 2010 1080p BluRay x264", DataContainer.getFilmAlertList().get(0).title);

		// with that source selected the alert list downloads through DownloadAsyncTask, whose dialog leads to the files
		Activity activity = Screen.show(Robolectric.buildActivity(SchedulerActivity.class).setup().get());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.getChildAt(0).findViewById(R.id.list_item_download_button_id).performClick();
		// The download runs in the background, so its dialog appears only after some loop passes.
		Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The positive button is the choice that opens the file picker, which the next assertion
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FilePickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
