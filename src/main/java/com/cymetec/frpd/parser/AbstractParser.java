package com.cymetec.frpd.parser;

import com.cymetec.frpd.parser.helper.TorrentFeedBO;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Base type of the site parsers that ParserFactory hands out. Results go to the listener
 * registered with PublishResultHelper.
 */
public abstract class AbstractParser {

	/**
	 * Request code of the recent torrents list polled by the scheduler.
	 */
	public static final int CATEGORY_RECENT = 100;

	/**
	 * Category titles the menus leave out: explicit content.
	 */
	private static final List<String> BLACKLIST = Arrays.asList("Porn", "XXX", "Adult", "Hentai");

	public abstract void parseMainCategory(int requestCode, String pURL) throws Exception;

	public abstract void parseHTMLTorrents(int requestCode, String pURL);

	public abstract void parseTorrentFeed(int requestCode, String pURL) throws Exception;

	public abstract String getXMLFeedMainCategoryURL();

	public abstract boolean isUrlDownloadingDataInProcess(String pURL);

	public abstract TorrentFeedBO parseHTML_MenuOfVerifiedTorrentsDetails(TorrentFeedBO torrentFeedBO) throws IOException;

	protected List<String> getBlacklist() {
		return BLACKLIST;
	}
}
