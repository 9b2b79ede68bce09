package com.dorvaza.xtremetorrentfinder;

/**
 * Holds the compile-time ads switch; BuildConfig.FLAVOR here is withads.
 */
public class Constants {

	/*PLEASE SELECT TRUE FOR WITH ADS VERSION AND FALSE FOR WITHOUT ADS VERSION */
    public static final boolean EnableAds = true;
}
