package com.cymetec.frpd.parser;

import android.content.Context;

/**
 * Maps each PARSERS constant to a new parser built with the given context; the private constructor
 * leaves only the static method.
 */
public class ParserFactory
{

	public static enum PARSERS
	{
		FENOPY, PIRATE_BAY, YTS_OG, EXTRA_TORRENT
	}




	private ParserFactory()
	{
	}




	public static AbstractParser getParserFor(final Context pContext, final PARSERS pType)
	{
		AbstractParser parser = null;
		// A null pType makes this switch throw NullPointerException, and the default case is
		// reached only by a constant that has no case.
		switch (pType)
		{
			case FENOPY:
				parser = new FenopyParser(pContext);
			break;
			case PIRATE_BAY:
				parser = new PirateBayParser(pContext);
			break;
			case YTS_OG:
				parser = new YTSOGParser(pContext);
			break;
			case EXTRA_TORRENT:
				parser = new ExtraTorrentParser(pContext);
			break;

			default:
				throw new RuntimeException("Unsupported Parser Requrested.");
		}
		return parser;
	}
}
