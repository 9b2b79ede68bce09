/*
 * Launches the parser library's sample MainActivity while TorrentSiteStub runs, waits until its
 * ll_container layout has a child, prints each child's text and tag, and saves a screenshot
 * through StartApp.save.
 */
package com.dorvaza.xtremetorrentfinder;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetec.frpd.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sitestub.TorrentSiteStub;

/**
 * Starts the parser library's sample screen with the sites' stand-in from stubs/:
 * mvn -q test -Dtest=StartSample. Prints its rows and saves target/start-sample.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSample {

	@Test
	public void start() throws Exception {
		TorrentSiteStub.start();
		// show() makes Screen.await draw this activity's window on each pass, so its views lay out
		// while the wait runs.
		MainActivity activity = Screen.show(Robolectric.buildActivity(MainActivity.class).setup().get());
		final LinearLayout rows = (LinearLayout) activity.findViewById(com.cymetec.frpd.R.id.ll_container);
		Screen.await(() -> rows.getChildCount() > 0);

		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView row = (TextView) rows.getChildAt(i);
			System.out.println("  " + row.getText() + "  ->  " + row.getTag());
		}
		StartApp.save(activity.getWindow().getDecorView(), "target/start-sample.png");
	}
}
