/*
 * Robolectric tests of the torrent file picker opened from the home screen's drawer. Before each
 * test the app's folder is made on mounted external storage. picker() fills the folder with files,
 * or with folders for names ending in "/", then launches FilePickerActivity with the intent the
 * drawer started. The tests cover filtering, opening and sharing through a chooser, walking up to
 * the root, an app icon that is not a bitmap, and storage that cannot be written.
 */
package com.dorvaza.xtremetorrentfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ShapeDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvaza.xtremetorrentfinder.activity.FilePickerActivity;
import com.dorvaza.xtremetorrentfinder.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	private File folder;

	@Before
	public void appFolder() {
		// Storage must read as mounted; read-only storage makes the picker close, as the last test
		// shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Named after the app; files made here show up as the picker's rows, so it is the folder
		// the picker opens in.
		folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name));
		folder.mkdirs();
	}

	private FilePickerActivity picker(String... names) throws Exception {
		for (String name : names) {
			// A trailing slash marks a folder; mkdir keeps the slash in the name, which File
			// accepts.
			if (name.endsWith("/")) new File(folder, name).mkdir(); else new File(folder, name).createNewFile();
		}
		HomeActivity home = Screen.home();
		Screen.clickDrawer(home, 4, -1);
		// The intent the home screen started is reused, so the picker gets the app's own extras,
		// such as its filters.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(FilePickerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
	}

	private static List<String> rows(Activity picker) {
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// Reads the adapter, not child views, so rows not laid out on screen are counted too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	private static Intent chooseItem(FilePickerActivity picker, int row, int item) {
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		// Clicking a row opens a dialog of actions, and the chosen item is then clicked in it.
		list.performItemClick(null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs the work that the dialog click posted to the main looper before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when nothing was started.
		return shadowOf(picker).getNextStartedActivity();
	}

	/** Makes org.torrent.app the app that opens movie.torrent. */
	private void installTorrentApp() {
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		// Data and type must match what the picker sends for movie.torrent, or the package manager
		// shadow does not resolve it.
		view.setDataAndType(android.net.Uri.parse("file://" + new File(folder, "movie.torrent").getPath()), "application/x-bittorrent");
		ResolveInfo torrentApp = new ResolveInfo();
		torrentApp.activityInfo = new ActivityInfo();
		torrentApp.activityInfo.packageName = "org.torrent.app";
		torrentApp.activityInfo.name = "Open";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, torrentApp);
	}

	@Test
	public void loadTorrentFilesListsOpensSharesAndGoesUp() throws Exception {
		FilePickerActivity picker = picker("movie.torrent", "notes.txt");
		assertEquals(List.of("movie.torrent"), rows(picker));

		// With no app for the type, opening starts nothing and shows the no-activity toast.
		assertEquals(null, chooseItem(picker, 0, 0));
		assertEquals(picker.getString(R.string.no_activity_handle_string), ShadowToast.getTextOfLatestToast());

		installTorrentApp();
		Intent open = chooseItem(picker, 0, 0);
		assertEquals(Intent.ACTION_CHOOSER, open.getAction());
		// Opening goes through a chooser that wraps an intent of the torrent type.
		assertEquals("application/x-bittorrent", ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		Intent share = chooseItem(picker, 0, 1);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Sharing also goes through a chooser, with a shareType extra of file.
		assertEquals("file", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra("shareType"));

		// The header is the first child of the list's parent, the layout that Picker builds.
		View header = ((ViewGroup) picker.findViewById(android.R.id.list).getParent()).getChildAt(0);
		header.performClick();
		// One click moves up one level, and the title shows the parent path with a trailing slash.
		assertEquals(folder.getParent() + "/", ((TextView) header.findViewById(R.id.row_title)).getText().toString());
		// Clicks up to 50 more times until the reach-root toast appears, so the test does not
		// depend on how deep the storage path is.
		for (int i = 0; i < 50 && !picker.getString(R.string.reach_root).equals(ShadowToast.getTextOfLatestToast()); i++) header.performClick();
		assertEquals(picker.getString(R.string.reach_root), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTorrentAppWithANonBitmapIconListsItsFiles() throws Exception {
		installTorrentApp();
		ShapeDrawable icon = new ShapeDrawable();
		icon.setIntrinsicWidth(48);
		icon.setIntrinsicHeight(48);
		// A sized ShapeDrawable is not a bitmap; the picker must still list files when the app
		// that opens torrents has such an icon.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("org.torrent.app", icon);
		assertEquals(List.of("movie.torrent"), rows(picker("movie.torrent")));
	}

	@Test
	public void pickerWithoutWritableStorageSaysSoAndCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Started directly with the .torrent filter, since read-only storage is the case under
		// test.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class).putExtra("filters", new String[] { ".torrent" });
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
		assertTrue(picker.isFinishing());
		assertEquals(picker.getString(R.string.sd_card_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filterKeepsFoldersAndTorrentsInAnyCaseOnly() throws Exception {
		FilePickerActivity picker = picker("a.torrent", "B.TORRENT", "c.torrent.txt", ".hidden.torrent", "tor", "sub/");
		// Only names ending in .torrent, in any case, and folders remain; c.torrent.txt,
		// .hidden.torrent and tor are left out, and rows come in case-sensitive string order.
		assertEquals(List.of("B.TORRENT", "a.torrent", "sub"), rows(picker));
	}
}
