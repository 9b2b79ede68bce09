/*
 * Feeds a view pager one SubCatDetailFragment page per FeedItem in catItems, each titled by that
 * item's title. The base class calls getItem only for positions whose fragment the FragmentManager
 * does not already hold, and each fragment created there is also appended to fragments for outside
 * access. Because getItemPosition always answers POSITION_NONE, a notifyDataSetChanged after
 * setCatItems makes the pager drop and rebuild every page.
 */
package com.dorvaza.xtremetorrentfinder.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.fragments.SubCatDetailFragment;
import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CatDetailPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Appended to on every getItem call and never pruned here, so it can hold fragments for pages
	 * the pager has since discarded.
	 */
	private List<SubCatDetailFragment> fragments = new ArrayList<SubCatDetailFragment>();
	private List<FeedItem> catItems;

	public CatDetailPagerAdapter(FragmentManager fm, List<FeedItem> catFeedItems) {
		super(fm);
		catItems = catFeedItems;
	}

	@Override
	public int getCount() {
		return catItems.size();
	}

	@Override
	public Fragment getItem(int position) {
		if (XtremeTorrentFinderApplication.DEBUG)
			Logger.i(" getItem in CatDetailPagerAdapter called");
		// Adding an empty string turns a null title into the text "null" rather than passing null
		// on; getPageTitle does the same.
		SubCatDetailFragment catDetailFragment = SubCatDetailFragment
				.newInstance(
						catItems.get(position).getTitle()
								+ "", catItems.get(
								position), position);
		fragments.add(catDetailFragment);
		return catDetailFragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object obj = super.instantiateItem(container, position);

		return obj;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "" + catItems.get(position).getTitle();
	}

	public List<SubCatDetailFragment> getFragments() {
		return fragments;
	}

	public void setFragments(List<SubCatDetailFragment> fragments) {
		this.fragments = fragments;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public List<FeedItem> getCatItems() {
		return catItems;
	}

	public void setCatItems(List<FeedItem> catItems) {
		this.catItems = catItems;
	}
}
