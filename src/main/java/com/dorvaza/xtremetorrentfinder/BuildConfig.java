package com.dorvaza.xtremetorrentfinder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorvaza.xtremetorrentfinder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "withads";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "2.5";
}
