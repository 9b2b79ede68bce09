package com.cymetec.frpd.parser.helper;

import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.bo.ResponseStatus;

import java.util.List;

/**
 * Receives the parsers' results through PublishResultHelper.
 */
public interface IPublishResultListener {

	/**
	 * Categories (menus) of a site.
	 */
	void publishResultCategoryHTML(int requestCode, ResponseStatus pStatus, List<FeedItem> pItem);

	/**
	 * Torrents of a listing page or an RSS feed.
	 */
	void publishResultFeedXML(int requestCode, ResponseStatus pStatus, List<TorrentFeedBO> pItem);
}
