/*
 * Holds fixed build settings as compile-time constants, which the OSS utility class reads to
 * expose the feature switch and asset base URL.
 */
package com.peltalix.www;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sampleapp.www";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.6.30";
  /**
   * As a static final constant, this value is copied into callers when they compile, so changing
   * it requires recompiling them.
   */
  public static final boolean FEATURE_ENABLED = false;
  public static final String OSS_BASE_URL = "https://assets.example";
}
