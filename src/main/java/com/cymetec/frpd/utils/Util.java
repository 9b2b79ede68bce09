package com.cymetec.frpd.utils;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connection and text helpers of the parsers.
 */
public class Util {

	/**
	 * Characters that XML does not allow; they are stripped so the pull parser does not fail.
	 */
	public static final String REGEX_HTML_TO_XML = "[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD]";

	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.4; Mobile) AppleWebKit/537.36 (KHTML, like Gecko)";
	private static final int TIMEOUT_MS = 30000;

	private static final Pattern TORRENT_INFO = Pattern.compile(
			"Size:\\s*([\\d.,]+)\\s*([A-Za-z]+).*?Seeds:\\s*(\\d+).*?Peers:\\s*(\\d+)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static Connection jSoupDefaultConnect(String pURL) {
		return Jsoup.connect(pURL).userAgent(USER_AGENT).timeout(TIMEOUT_MS);
	}

	/**
	 * "Size: 700 MB Seeds: 12 Peers: 3" gives {"700", "MB", "12", "3"}; a description not in that
	 * form gives four empty strings.
	 */
	public static String[] extractTorrentInfoXML(String pDescription) {
		String[] info = { "", "", "", "" };
		Matcher matcher = TORRENT_INFO.matcher(pDescription);
		if (matcher.find()) {
			for (int i = 0; i < info.length; i++) {
				info[i] = matcher.group(i + 1);
			}
		}
		return info;
	}
}
