package com.pritezo.aibuds;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.tunebuds";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tunebudsChina";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "1.1.1";
  public static final String FLAVOR_app = "tunebuds";
  public static final String FLAVOR_channel = "china";
}
