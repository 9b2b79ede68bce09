/*
 * Thin wrappers over Android's Log and Toast: level-tagged warnings with their error, and info
 * messages, go to the shared "frpd" tag, and toasts show on the caller's context.
 */
package com.cymetec.frpd.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging and toasts of the parser library.
 */
public class Logger {

	private static final String TAG = "frpd";

	public static enum DebugLevel {
		WARNING
	}

	public static void log(DebugLevel pLevel, String pMessage, Throwable pError) {
		Log.w(TAG, pLevel + " " + pMessage, pError);
	}

	/**
	 * Logs under the caller's own tag instead of the shared one.
	 */
	public static void log(String pTag, Throwable pError) {
		Log.w(pTag, pError);
	}

	public static void i(String pMessage) {
		Log.i(TAG, pMessage);
	}

	public static void showToast(Context pContext, String pMessage, int pDuration) {
		Toast.makeText(pContext, pMessage, pDuration).show();
	}
}
