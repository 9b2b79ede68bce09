package com.dorvaza.xtremetorrentfinder.util;

import android.os.Environment;

/**
 * Only MEDIA_MOUNTED counts as writable. A read-only mount and every other state return false.
 */
public class DownloadFileUtility
{
	/* Checks if external storage is available for read and write */
	public static boolean externalStorageAvailableForWrite()
	{
		boolean externalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			externalStorageWriteable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			externalStorageWriteable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			externalStorageWriteable = false;
		}

		return externalStorageWriteable;
	}
}
