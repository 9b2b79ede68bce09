/*
 * Holds one feed entry's values as plain strings, plus a list of sort options.
 */
package com.cymetec.frpd.parser.helper;

import java.util.List;

public class TorrentFeedBO {

	public String		title;
	public String		link;
	public String		guid;
	public String		pubDate;
	public String		category;
	public String		contentType;
	public String		sizeUnit;
	public String		sizeBytes;
	public String		seeds;
	public String		leachers;
	public String		rating;
	public String		downloadURL;
	public String		nextPageURL;
	
	public List<SortBy>	sortByList;
	
	@Override
	public String toString() {

		// Null fields print as "null", so an entry without a download URL shows as "Title(null)".
		return title + "(" + downloadURL + ")";
	}
}
