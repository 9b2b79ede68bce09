/*
 * Robolectric tests of the site parsers. Each test gets a parser from ParserFactory and starts a
 * menu, listing, feed or detail request. It then waits until PublishResultHelper has delivered a
 * result to this class, which records every status and the latest categories or torrents.
 * TorrentSiteStub runs for the whole class and is stopped at the end. The checks cover parsed
 * menus, paging, blacklist filtering, failures and the dropping of a second request for a URL
 * still loading.
 */
package com.cymetec.frpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.bo.ResponseStatus;
import com.cymetec.frpd.parser.AbstractParser;
import com.cymetec.frpd.parser.ExtraTorrentParser;
import com.cymetec.frpd.parser.ParserFactory;
import com.cymetec.frpd.parser.ParserFactory.PARSERS;
import com.cymetec.frpd.parser.PirateBayParser;
import com.cymetec.frpd.parser.helper.IPublishResultListener;
import com.cymetec.frpd.parser.helper.PublishResultHelper;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.cymetec.frpd.utils.Util;
import com.dorvaza.xtremetorrentfinder.Screen;

import org.jsoup.Jsoup;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sitestub.TorrentSiteStub;

/**
 * The library's jobs through the torrent-site stand-in: a ParserFactory parser, its result handed
 * to the listener registered with PublishResultHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest implements IPublishResultListener {

	/**
	 * Shared by all tests; its port is what the failure test restores the proxy setting to.
	 */
	private static TorrentSiteStub stub;
	/**
	 * Every status, in arrival order, so a test can count results as well as read the first.
	 */
	private final List<ResponseStatus> statuses = new ArrayList<>();
	private List<FeedItem> categories;
	private List<TorrentFeedBO> torrents;

	@BeforeClass
	public static void startSites() throws Exception {
		stub = TorrentSiteStub.start();
	}

	@AfterClass
	public static void stopSites() {
		stub.stop();
	}

	@Before
	public void listen() {
		// JUnit makes a new instance per test, so this registers the instance whose lists the
		// current test reads.
		PublishResultHelper.getInstance().addPublishListener(this);
	}

	@Override
	public void publishResultCategoryHTML(int requestCode, ResponseStatus pStatus, List<FeedItem> pItem) {
		// Both callbacks add to the same statuses list, so awaitResult returns whichever kind of
		// result came first.
		statuses.add(pStatus);
		categories = pItem;
	}

	@Override
	public void publishResultFeedXML(int requestCode, ResponseStatus pStatus, List<TorrentFeedBO> pItem) {
		statuses.add(pStatus);
		torrents = pItem;
	}

	static AbstractParser parser(PARSERS site) {
		// Uses the application context so any test can build a parser without a screen.
		return ParserFactory.getParserFor(RuntimeEnvironment.getApplication(), site);
	}

	/** Runs the main looper until the parser has published, as the app's UI thread would. */
	private ResponseStatus awaitResult() throws InterruptedException {
		Screen.await(() -> !statuses.isEmpty());
		// Only the first status is returned; later ones stay in statuses for tests that count
		// them.
		return statuses.get(0);
	}

	/**
	 * Titles of the last published categories; it throws NullPointerException if no category
	 * result has arrived.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (FeedItem item : categories) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	@Test
	public void pirateBayMenuGivesCategoriesWithLatestAndTopURLs() throws Exception {
		AbstractParser parser = parser(PARSERS.PIRATE_BAY);
		// The parser supplies its own menu URL, so the test needs no fixed address.
		parser.parseMainCategory(1, parser.getXMLFeedMainCategoryURL());

		assertTrue(awaitResult().isCallSuccessful());
		// If Movies is missing, indexOf gives -1 and get throws, which fails the test.
		FeedItem movies = categories.get(titles().indexOf("Movies"));
		// Properties map a label to a URL; here the label is the Movies top list.
		assertEquals("https://thepiratebay.online/top/movies", movies.getProperties().get("Top torrents"));
	}

	@Test
	public void columnMenuLeavesOutBlacklistedCategories() throws Exception {
		parser(PARSERS.PIRATE_BAY).parseMainCategory(1, "https://thepiratebay.online/");

		assertTrue(awaitResult().isCallSuccessful());
		assertTrue(titles().contains("Movies"));
		// Porn is one of AbstractParser's blacklisted titles, so the column menu must leave it
		// out.
		assertFalse(titles().contains("Porn"));
	}

	@Test
	public void verifiedMenuListsEveryCategoryOfItsColumn() throws Exception {
		PirateBayParser parser = (PirateBayParser) parser(PARSERS.PIRATE_BAY);
		parser.parseMainCategory(1, parser.getVerifiedFeedMainCategoryURL());

		assertTrue(awaitResult().isCallSuccessful());
		assertTrue(titles().contains("TV"));
	}

	@Test
	public void menusOfAnUnreachableSiteAreReportedAsFailures() throws Exception {
		PirateBayParser parser = (PirateBayParser) parser(PARSERS.PIRATE_BAY);
		// Both menu requests below must fail while the proxy port points at 1.
		System.setProperty("https.proxyPort", "1"); // nothing listens there: the site is down
		try {
			parser.parseMainCategory(1, parser.getXMLFeedMainCategoryURL());
			parser.parseMainCategory(1, parser.getVerifiedFeedMainCategoryURL());
			// Both requests are started before the wait, so exactly two failure statuses are
			// expected, one for each menu.
			Screen.await(() -> statuses.size() == 2);
		} finally {
			// Restored in finally so later tests reach the stub again even if the wait fails.
			System.setProperty("https.proxyPort", String.valueOf(stub.port()));
		}
		assertFalse(statuses.get(0).isCallSuccessful());
		assertFalse(statuses.get(1).isCallSuccessful());
	}

	@Test
	public void oTorrentsMenuHangsTheSubFeedsUnderTV() throws Exception {
		AbstractParser parser = parser(PARSERS.FENOPY);
		parser.parseMainCategory(1, parser.getXMLFeedMainCategoryURL());

		assertTrue(awaitResult().isCallSuccessful());
		// Category 0's top list is an XML feed, and index 8 is the category expected to own
		// sub-feeds.
		assertEquals("https://otorrents.com/movies/rating.xml", categories.get(0).getProperties().get("Top torrents"));
		assertTrue(categories.get(8).hasChildren());
	}

	@Test
	public void ytsMenuListsTheGenres() throws Exception {
		AbstractParser parser = parser(PARSERS.YTS_OG);
		parser.parseMainCategory(1, parser.getXMLFeedMainCategoryURL());

		assertTrue(awaitResult().isCallSuccessful());
		assertTrue(titles().contains("Sci-Fi"));
		// The genre menu must also leave out the blacklisted title.
		assertFalse(titles().contains("Porn"));
	}

	@Test
	public void extraTorrentMenuIsReadFromTheWebViewHtml() throws Exception {
		ExtraTorrentParser parser = (ExtraTorrentParser) parser(PARSERS.EXTRA_TORRENT);
		String url = parser.getXMLFeedMainCategoryURL();
		// This parser reads its menu from HTML given through setWebViewLoadedHtml instead of
		// downloading it, so the test first fetches the page itself with the shared jsoup
		// connection.
		parser.setWebViewLoadedHtml(Util.jSoupDefaultConnect(url).get().outerHtml());
		parser.parseMainCategory(1, url);

		assertTrue(awaitResult().isCallSuccessful());
		assertTrue(titles().contains("Movies"));
		assertFalse(titles().contains("Porn"));
	}

	@Test
	public void listingPageCarriesNextPageAndSortOptionsOnItsLastItem() throws Exception {
		parser(PARSERS.PIRATE_BAY).parseHTMLTorrents(2, "https://thepiratebay.online/browse/movies");

		assertTrue(awaitResult().isCallSuccessful());
		assertEquals(10, torrents.size());
		TorrentFeedBO last = torrents.get(9);
		// Paging and sort data ride on the last of the 10 torrents, at index 9; the next URL adds
		// page 2 and date order to the category path.
		assertEquals("https://thepiratebay.online/browse/movies/2/date", last.nextPageURL);
		assertEquals(5, last.sortByList.size());
		assertEquals("Seeders", last.sortByList.get(2).sortByText);
	}

	@Test
	public void lastListingPageLoadsWithNoNextPage() throws Exception {
		parser(PARSERS.FENOPY).parseHTMLTorrents(7, "https://otorrents.com//recent.html?page=4");

		assertTrue(awaitResult().isCallSuccessful());
		// On the last page nextPageURL is the empty string, not null.
		assertEquals("", torrents.get(torrents.size() - 1).nextPageURL);
	}

	@Test
	public void recentRowLinksToADetailPageThatGivesTheDownload() throws Exception {
		AbstractParser parser = parser(PARSERS.PIRATE_BAY);
		parser.parseHTMLTorrents(6, "https://thepiratebay.online//recent");

		assertTrue(awaitResult().isCallSuccessful());
		// The first recent torrent goes back to the same parser, whose detail call must yield a
		// magnet link as downloadURL.
		assertTrue(parser.parseHTML_MenuOfVerifiedTorrentsDetails(torrents.get(0)).downloadURL.startsWith("magnet:"));
	}

	@Test
	public void rssFeedGivesTorrentsWithSizeSeedsAndLeechers() throws Exception {
		parser(PARSERS.FENOPY).parseTorrentFeed(3, "https://otorrents.com/movies/latest.xml");

		assertTrue(awaitResult().isCallSuccessful());
		TorrentFeedBO first = torrents.get(0);
		assertEquals("Inception 2010 1080p BluRay x264", first.title);
		// sizeUnit holds number and unit together, and leachers holds the peer count.
		assertEquals("1.65 GB", first.sizeUnit);
		assertEquals("1520", first.seeds);
		assertEquals("210", first.leachers);
	}

	@Test
	public void detailPageFillsSizeSeedsAndDownloadLink() throws Exception {
		TorrentFeedBO torrent = new TorrentFeedBO();
		torrent.link = "https://yts.ag/movie/101/inception-2010-1080p-bluray-x264";

		// The test reads the object it passed in, so the detail call must fill it in place.
		parser(PARSERS.YTS_OG).parseHTML_MenuOfVerifiedTorrentsDetails(torrent);

		assertEquals("1.65 GB", torrent.sizeUnit);
		assertEquals("1520", torrent.seeds);
		assertTrue(torrent.downloadURL.endsWith(".torrent"));
	}

	@Test
	public void secondRequestForAURLStillLoadingIsDropped() throws Exception {
		AbstractParser parser = parser(PARSERS.PIRATE_BAY);
		String url = "https://thepiratebay.online/browse/music";
		parser.parseHTMLTorrents(4, url);
		// Polls up to 200 times at 5 ms each, about one second, until the first request is marked
		// in progress, so the second call overlaps it.
		for (int i = 0; i < 200 && !parser.isUrlDownloadingDataInProcess(url); i++) {
			Thread.sleep(5);
		}
		parser.parseHTMLTorrents(4, url);

		awaitResult();
		// After the first result, half a second and an idle looper give any second result time to
		// arrive; a single status shows the duplicate was dropped.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, statuses.size());
	}

	@Test
	public void missingPageIsReportedAsFailure() throws Exception {
		parser(PARSERS.PIRATE_BAY).parseHTMLTorrents(5, "https://thepiratebay.online/browse/nothing-here");

		// A page the site does not have must give FAILURE and an empty list, not null.
		assertEquals(ResponseStatus.RESPONSE_STATUS.FAILURE, awaitResult().statusCode);
		assertTrue(torrents.isEmpty());
	}

	@Test
	public void torrentInfoIsReadFromAFeedDescription() {
		assertEquals(Arrays.asList("700", "MB", "12", "3"),
				Arrays.asList(Util.extractTorrentInfoXML("Size: 700 MB Seeds: 12 Peers: 3")));
		// Text between the fields, such as <br/>, is skipped, since the pattern matches lazily
		// across any characters, line breaks included.
		assertEquals(Arrays.asList("1.4", "GB", "0", "15"),
				Arrays.asList(Util.extractTorrentInfoXML("Size: 1.4 GB<br/>Seeds: 0<br/>Peers: 15")));
	}
}
