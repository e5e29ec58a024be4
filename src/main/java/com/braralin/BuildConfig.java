package com.braralin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.braralin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobileFull";
  public static final int VERSION_CODE = 73;
  public static final String VERSION_NAME = "7.3";
  // Fields from product flavor: mobileFull
  public static final boolean SLAVES = true;
  public static final String FLAVOR_device = "mobile";
  public static final String FLAVOR_company = "full";
}
