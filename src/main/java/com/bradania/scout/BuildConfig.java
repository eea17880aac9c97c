package com.bradania.scout;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradania.scout";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.0";
  public static final int VERSION_CODE = 2;
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
  public static final String TELEMETRYDECK_APP_ID = "YOUR_TELEMETRYDECK_APP_ID";
  public static final boolean OBSERVABILITY_DEBUG = false;
  public static final boolean SIDELOAD = true;
}
