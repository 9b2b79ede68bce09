/*
 * Robolectric tests of the sample MainActivity, with TorrentSiteStub started before each test. The
 * category rows must list each parent followed by its children. A tapped row must replace the list
 * with that feed's torrents. A destroyed screen must ignore results published afterwards.
 */
package com.cymetec.frpd;

import static com.dorvaza.xtremetorrentfinder.Screen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;

import com.cymetec.frpd.bo.ResponseStatus;
import com.cymetec.frpd.parser.helper.PublishResultHelper;
import com.dorvaza.xtremetorrentfinder.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sitestub.TorrentSiteStub;

/**
 * The library's sample screen through the sites' stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> screen;
	private LinearLayout rows;

	@Before
	public void start() throws Exception {
		TorrentSiteStub.start();
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		rows = (LinearLayout) Screen.show(screen.get()).findViewById(R.id.ll_container);
		// Categories arrive asynchronously, so each test starts only once the container has rows.
		await(() -> rows.getChildCount() > 0);
	}

	private String row(int index) {
		return ((TextView) rows.getChildAt(index)).getText().toString();
	}

	@Test
	public void listsTheCategoriesWithTheirChildren() {
		assertEquals("Movies", row(0));
		// Index 8 is the TV parent and 9 its first child, so child rows come right after their
		// parent.
		assertEquals("TV", row(8));
		assertEquals("TV 1080p", row(9));
	}

	@Test
	public void tappingARowLoadsItsFeedInPlaceOfTheList() throws Exception {
		rows.getChildAt(1).performClick();
		// The wait ends once row 0 no longer reads Movies, that is, once the feed has replaced the
		// menu.
		await(() -> !row(0).equals("Movies"));

		assertEquals("Beethoven Symphony No 9 Musopen FLAC", row(0));
		// Each torrent row holds its download link in its tag.
		assertTrue(rows.getChildAt(0).getTag().toString().endsWith(".torrent"));
	}

	@Test
	public void aClosedScreenGetsNoMoreResults() {
		int shown = rows.getChildCount();
		screen.pause().stop().destroy();
		// A result published after destroy must neither add nor remove rows.
		PublishResultHelper.getInstance().publishFeedResult(0, new ResponseStatus(), Collections.emptyList());

		assertEquals(shown, rows.getChildCount());
	}
}
