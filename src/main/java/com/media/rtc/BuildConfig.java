package com.media.rtc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.media.rtc";
  public static final String BUILD_TYPE = "release";
}
