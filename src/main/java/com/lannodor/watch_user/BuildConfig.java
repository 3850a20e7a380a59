package com.lannodor.watch_user;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lannodor.watch_user";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 250527;
  public static final String VERSION_NAME = "0.0.15-1-g71fbed9";
}
