/*
 * Robolectric tests of the film alert and scheduler dialogs, opened from drawer group 5, and of
 * DataUtil's comma-separated alert list. Each test resets DataUtil before it runs. find walks a
 * view tree depth first to reach dialog fields. The tests cover a blank name being refused,
 * listing and removing names, saving scheduler hours with the close-with-app flag, and
 * case-insensitive duplicates and removal.
 */
package com.dorvaza.xtremetorrentfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorvaza.xtremetorrentfinder.activity.HomeActivity;
import com.dorvaza.xtremetorrentfinder.service.SchedulerService;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FilmAlertsTest {

	@Before
	public void freshPreferences() throws Exception {
		resetDataUtil();
	}

	/** DataUtil keeps the first test's preferences in static fields; lets init take this test's. */
	static void resetDataUtil() throws Exception {
		for (String field : new String[] { "prefs", "context" }) {
			// Reflection with setAccessible reaches fields the test cannot otherwise set; a
			// renamed field makes getDeclaredField throw NoSuchFieldException.
			java.lang.reflect.Field f = DataUtil.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		// The view itself is checked before its children, so the outermost match wins; it returns
		// null when nothing matches.
		if (type.isInstance(view)) return (T) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void addFilmRefusesAnEmptyNameAndSavesAName() {
		HomeActivity activity = Screen.home();
		// Child 0 of group 5 opens the add-film dialog.
		Screen.clickDrawer(activity, 5, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = find(dialog.getWindow().getDecorView(), EditText.class);
		// An empty name sets the field's error and leaves the dialog open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Field cannot be left blank.", name.getError().toString());
		assertTrue(dialog.isShowing());
		name.setText("Dune");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		// A single film is stored alone, with no comma.
		assertEquals("Dune", DataUtil.getFilmAlertServiceString());
	}

	@Test
	public void addedFilmsListsTheNamesAndRemovesOne() {
		HomeActivity activity = Screen.home();
		// Names are added straight to DataUtil, and the list dialog then reads them back in order.
		DataUtil.addFilmInFilmAlertServiceString("Matrix");
		DataUtil.addFilmInFilmAlertServiceString("Dune");
		Screen.clickDrawer(activity, 5, 1);
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] { "Matrix", "Dune" }, list.getItems());
		list.clickOnItem(1);
		// Clicking Dune opens a second dialog once the looper runs; its first item is the remove
		// action.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog remove = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.remove_from_list_text), remove.getItems()[0]);
		remove.clickOnItem(0);
		// Removing Dune leaves only Matrix.
		assertEquals("Matrix", DataUtil.getFilmAlertServiceString());
	}

	@Test
	public void schedulerSavesHoursAndCloseWithAppAndRestartsTheService() {
		HomeActivity activity = Screen.home();
		Screen.clickDrawer(activity, 5, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View form = dialog.getWindow().getDecorView();
		// Hours set to 5 and close-with-app unchecked; saving must store both and restart
		// SchedulerService.
		find(form, EditText.class).setText("5");
		find(form, CheckBox.class).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(5, DataUtil.getSchedulerTime());
		assertFalse(DataUtil.getIsCloseWithApp());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SchedulerService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void alertListAddsEachNameOnceIgnoringCaseAndRemovesAnyItem() {
		// Calls init without opening a screen; the reset before the test makes it bind this
		// application.
		DataUtil.init(RuntimeEnvironment.getApplication());
		for (String film : new String[] { "Matrix", "Dune", "MATRIX", "Alien", "Heat" }) DataUtil.addFilmInFilmAlertServiceString(film);
		// MATRIX is refused as a duplicate of Matrix, and the other names keep their insertion
		// order.
		assertEquals("Matrix,Dune,Alien,Heat", DataUtil.getFilmAlertServiceString());
		DataUtil.removeFilmInFilmAlertServiceString("Dune");
		assertEquals("Matrix,Alien,Heat", DataUtil.getFilmAlertServiceString());
		// Removing the first, the last and then the only name each leaves no stray comma, down to
		// the empty string.
		DataUtil.removeFilmInFilmAlertServiceString("Matrix");
		assertEquals("Alien,Heat", DataUtil.getFilmAlertServiceString());
		DataUtil.removeFilmInFilmAlertServiceString("Heat");
		assertEquals("Alien", DataUtil.getFilmAlertServiceString());
		DataUtil.removeFilmInFilmAlertServiceString("Alien");
		assertEquals("", DataUtil.getFilmAlertServiceString());
		for (String film : new String[] { "Red Heat", "Heat", "Matrix" }) DataUtil.addFilmInFilmAlertServiceString(film);
		DataUtil.removeFilmInFilmAlertServiceString("Heat");
		// Removing Heat keeps Red Heat, so only whole names match; matrix removes Matrix, so
		// removal ignores case.
		DataUtil.removeFilmInFilmAlertServiceString("matrix");
		assertEquals("Red Heat", DataUtil.getFilmAlertServiceString());
	}
}
