/*
 * Starts the app through Screen.startHome with native graphics. It prints the action bar title,
 * the tab titles joined by " | ", and up to five rows of the current tab, then writes a PNG of the
 * window. StartSample reuses save.
 */
package com.dorvaza.xtremetorrentfinder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.dorvaza.xtremetorrentfinder.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would, with Robolectric as its host and the sites' stand-in from
 * stubs/: mvn -q test -Dtest=StartApp. Prints what the screen shows and saves
 * target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		HomeActivity activity = Screen.startHome();

		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		ViewPager pager = Screen.pager(activity);
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			tabs.append(i == 0 ? "" : " | ").append(pager.getAdapter().getPageTitle(i));
		}
		System.out.println("Tabs: " + tabs);
		ListView list = Screen.list(activity, pager.getCurrentItem());
		// Math.min caps the printout at five rows when the list holds more.
		for (int i = 0; i < Math.min(5, list.getAdapter().getCount()); i++) {
			Object row = list.getAdapter().getItem(i);
			// The instanceof check skips adapter items of any other type.
			if (row instanceof TorrentFeedBO) {
				System.out.println("  " + ((TorrentFeedBO) row).title + " - " + ((TorrentFeedBO) row).pubDate);
			}
		}
		save(activity.getWindow().getDecorView(), "target/start-app.png");
	}

	static void save(View root, String file) throws Exception {
		// The bitmap takes the view's laid-out size, so the window must already be laid out; a
		// zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality of 100 has no effect for lossless PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
