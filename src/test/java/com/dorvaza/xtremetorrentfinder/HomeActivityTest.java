/*
 * Builds HomeActivity through Robolectric's full lifecycle and checks the drawer's expandable
 * list: it must hold seven groups, and the first group's name must equal the left_menu_item_1a
 * string.
 */
package com.dorvaza.xtremetorrentfinder;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import com.dorvaza.xtremetorrentfinder.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startShowsTheDrawerWithItsSevenGroups() {
		// setup() runs create, start and resume and makes the window visible, so the drawer and
		// its adapter exist before the lookup below.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.left_menu_expand_list);
		assertEquals(7, drawer.getExpandableListAdapter().getGroupCount());
		assertEquals(activity.getString(R.string.left_menu_item_1a),
				((com.dorvaza.xtremetorrentfinder.bean.TorrentType) drawer.getExpandableListAdapter().getGroup(0)).getTorrentTypeName());
	}
}
