package com.dratatro.desibeats;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dratatro.desibeats";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10600300;
  public static final String VERSION_NAME = "1.0.6.003";
}
