/*
 * Keeps app-wide state in static fields: the film alert list, the main activity context, the
 * current source index and one cached parser per source. Each parser is built through
 * ParserFactory the first time its getter runs and is reused afterwards, so the context passed on
 * later calls is ignored. getSelectedParser reads selectedTorrentsType on every call, so callers
 * switch sources by assigning that field without clearing any cache. Every field is static, so the
 * singleton instance carries no state of its own.
 */
package com.dorvaza.xtremetorrentfinder.datacontainer;

import android.content.Context;

import com.cymetec.frpd.parser.AbstractParser;
import com.cymetec.frpd.parser.ExtraTorrentParser;
import com.cymetec.frpd.parser.FenopyParser;
import com.cymetec.frpd.parser.ParserFactory;
import com.cymetec.frpd.parser.PirateBayParser;
import com.cymetec.frpd.parser.YTSOGParser;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;

import java.util.ArrayList;

public class DataContainer {

    private static DataContainer dataContainer = null;
    private static ArrayList<TorrentFeedBO> filmAlertList;

    /**
     * Returned by getSelectedParser for any index outside 0 to 3; only setFenopyParser assigns it.
     */
    private static AbstractParser fenopyParser;

    private static Context mainActivityContext;

    /**
     * Source 1's parser, built from the factory's FENOPY entry.
     */
    private static FenopyParser otorrentParser;
    private static PirateBayParser pirateBayParser;
    private static YTSOGParser ytsogParser;
    private static ExtraTorrentParser extraTorrentParser;

    public static DataContainer getDataContainer() {
        if (dataContainer == null) {
            dataContainer = new DataContainer();
        }
        return dataContainer;
    }

    /**
     * Never returns null: a missing list, including one cleared through setFilmAlertList(null), is
     * replaced by a new empty list on the next read.
     */
    public static ArrayList<TorrentFeedBO> getFilmAlertList() {
        if (filmAlertList == null) {
            filmAlertList = new ArrayList<TorrentFeedBO>();
        }
        return filmAlertList;
    }

    public static void setFilmAlertList(ArrayList<TorrentFeedBO> filmAlertList) {
        DataContainer.filmAlertList = filmAlertList;
    }

    /**
     * Chooses what getSelectedParser returns: 0 the pirate bay parser, 1 the otorrent parser, 2 the
     * YTSOG parser, 3 the extra torrent parser. Any other value returns the stored fenopyParser
     * field, which stays null unless setFenopyParser was called.
     */
    public static int selectedTorrentsType=0;
    /**
     * Here parser is selected on the basis of
     * variable name is selectedTorrentsType
     * @param context
     * @return
     */
    public static AbstractParser getSelectedParser(Context context) {
        // The index is read fresh on each call, so a change to selectedTorrentsType takes effect
        // on the next call, while parsers built earlier stay cached for when it is switched back.
        if (selectedTorrentsType == 0)
            return getPirateBayParser(context);
        else if (selectedTorrentsType == 1)
            return getOtorrentParser(context);
        else if (selectedTorrentsType == 2)
            return getYtsogParser(context);
        else if (selectedTorrentsType == 3)
            return getExtraTorrentParser(context);
        else
            return fenopyParser;
    }

    public static FenopyParser getOtorrentParser(Context context) {
        if (otorrentParser == null) {
            // The cast assumes the factory returns a FenopyParser for FENOPY; any other type
            // throws ClassCastException here.
            otorrentParser = (FenopyParser) ParserFactory.getParserFor(context, ParserFactory.PARSERS.FENOPY);
        }
        return otorrentParser;
    }

    public static void setOtorrentParser(FenopyParser otorrentParser) {
        DataContainer.otorrentParser = otorrentParser;
    }

    public static PirateBayParser getPirateBayParser(Context context) {
        if ( pirateBayParser == null)
            pirateBayParser = (PirateBayParser) ParserFactory.getParserFor(context, ParserFactory.PARSERS.PIRATE_BAY);
        return pirateBayParser;
    }

    public static void setPirateBayParser(PirateBayParser pirateBayParser) {
        DataContainer.pirateBayParser = pirateBayParser;
    }

    public static void setDataContainer(DataContainer dataContainer) {
        DataContainer.dataContainer = dataContainer;
    }

    /**
     * An instance method, though it writes the static field shared by every instance; the parser
     * given becomes the fallback for unknown indexes.
     */
    public void setFenopyParser(PirateBayParser fenopyParser) {
        DataContainer.fenopyParser = fenopyParser;
    }

    public static YTSOGParser getYtsogParser(Context context) {
        if(ytsogParser == null) {
            ytsogParser = (YTSOGParser) ParserFactory.getParserFor(context, ParserFactory.PARSERS.YTS_OG);
        }
        return ytsogParser;
    }

    public static void setYtsogParser(YTSOGParser ytsogParser) {
        DataContainer.ytsogParser = ytsogParser;
    }

    public static ExtraTorrentParser getExtraTorrentParser(Context context) {
        if(extraTorrentParser == null) {
            extraTorrentParser = (ExtraTorrentParser) ParserFactory.getParserFor(context, ParserFactory.PARSERS.EXTRA_TORRENT);
        }
        return extraTorrentParser;
    }

    public static void setExtraTorrentParser(ExtraTorrentParser extraTorrentParser) {
        DataContainer.extraTorrentParser = extraTorrentParser;
    }

    /**
     * Null until setMainActivityContext is called.
     */
    public static Context getMainActivityContext() {
        return mainActivityContext;
    }

    public static void setMainActivityContext(Context mainActivityContext) {
        DataContainer.mainActivityContext = mainActivityContext;
    }

}
