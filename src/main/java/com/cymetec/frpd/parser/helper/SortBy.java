/*
 * Pairs a sort option's display text with its URL; the constants number five sort keys from 0 to
 * 4.
 */
package com.cymetec.frpd.parser.helper;

public class SortBy {
	
	public static final int		INDEX_DATE		 		= 0;
	public static final int		INDEX_PEERS		 		= 1;
	public static final int		INDEX_SEEDERS		 	= 2;
	public static final int		INDEX_LEECHERS		 	= 3;
	public static final int		INDEX_Size		 		= 4;
	
	public final String			sortByText;
	public final String			sortByUrl;
	
	/**
	 * Unlike the text and URL, this can be set after construction.
	 */
	public String				nextPageURL;
	
	public SortBy(String pSortText, String pSortURL) {
		sortByText	= pSortText;
		sortByUrl	= pSortURL;
	}
}
