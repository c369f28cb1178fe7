package com.belmeno.tgpatask;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean OVERSEA = Boolean.parseBoolean("true");
  public static final boolean FEATURE = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.belmeno.tgpatask";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "international";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "1.3.6.1";

  public static final String PRODUCT_NAME = "tgpa";


}
