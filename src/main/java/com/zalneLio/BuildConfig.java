package com.zalneLio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalneLio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  public static final String INTERMEDIATE_PIN = "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=";
  public static final String LEAF_PIN = "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=";
  public static final String ROOT_PIN = "sha256/F4Q2rmPPnZPRkn2L+0Rd4qDnjZA8vcZRVc0OCHWRrpY=";
}
