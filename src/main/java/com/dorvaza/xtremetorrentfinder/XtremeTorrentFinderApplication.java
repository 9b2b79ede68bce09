/*
 * Holds the static flags that switch debug and sensitive logging in the activities.
 */
package com.dorvaza.xtremetorrentfinder;

import android.app.Application;

public class XtremeTorrentFinderApplication extends Application  {

	public static boolean DEBUG = false;
	public static boolean DEBUG_SENSITIVE = false;
	

	@Override
	public void onCreate() {
		super.onCreate();

	}

}
