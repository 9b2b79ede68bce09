package com.cymetec.frpd.bo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A feed entry with a title and URL. The child list and the property map are both created lazily.
 */
public final class FeedItem implements Parcelable
{
	private List<FeedItem>				mChildren;
	private HashMap<String, String>		mProperties;
	private final String				TITLE;
	private final String				FEED_URL;


	public FeedItem(final String pTitle, final String pURL)
	{
		this.TITLE = pTitle;
		this.FEED_URL = pURL;
	}




	public FeedItem(final String pTitle, final String pURL, final ArrayList<FeedItem> pChildren)
	{
		this.TITLE = pTitle;
		this.FEED_URL = pURL;

		initChildren(0);
		// A null pChildren throws NullPointerException.
		this.mChildren.addAll(pChildren);
	}




	public String getTitle()
	{
		return this.TITLE;
	}




	public String getURL()
	{
		return this.FEED_URL;
	}




	/**
	 * Provides the sub feeds of this feed
	 *
	 * @return a read-only list of the child feeds
	 */
	public List<FeedItem> getChildren()
	{
		// Call hasChildren first. mChildren stays null until a child is added or the
		// three-argument constructor is used, and wrapping null throws.
		return Collections.unmodifiableList(this.mChildren);
	}




	/**
	 * Provides the feed properties in key value forum
	 *
	 * @return the properties as Map
	 */
	public HashMap<String, String> getProperties()
	{
		// Null until the first addProperty. The caller receives the live map.
		return this.mProperties;
	}




	/**
	 * Enquires whether this feed has sub feed(s)?
	 *
	 * @return true if this feed has sub feed(s) or else false
	 */
	public boolean hasChildren()
	{
		return this.mChildren != null && this.mChildren.size() > 0;
	}




	/**
	 * Adds a sub feed to this feed
	 */
	public boolean addChild(final FeedItem pItem)
	{
		initChildren(0);
		return this.mChildren.add(pItem);
	}




	/**
	 * Adds a sub feed, sizing the child list for the expected number of children on first use
	 */
	public boolean addChild(final FeedItem pItem, final int numbOfChildren)
	{
		// The size only matters if the list does not exist yet. Later calls ignore it.
		initChildren(numbOfChildren);
		return this.mChildren.add(pItem);
	}




	/**
	 * Puts properties as key, value to FeedItem
	 *
	 * @param pkey
	 * @param pValue
	 * @return the previous value for the key, or null
	 */
	public String addProperty(final String pkey, final String pValue)
	{
		initProperties();
		return this.mProperties.put(pkey, pValue);
	}




	private void initChildren(final int size)
	{
		// Used only as a capacity hint. Zero or a negative size falls back to the default
		// capacity.
		if ((this.mChildren == null) && (size > 0))
		{
			this.mChildren = new ArrayList<FeedItem>(size);
		}
		else if (this.mChildren == null)
		{
			this.mChildren = new ArrayList<FeedItem>();
		}
	}




	private void initProperties()
	{
		if (this.mProperties == null)
		{
			this.mProperties = new HashMap<String, String>();
		}
	}




	@Override
	public int describeContents()
	{
		return 0;
	}




	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
	}
}
