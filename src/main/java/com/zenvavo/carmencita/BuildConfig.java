package com.zenvavo.carmencita;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvavo.carmencita";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Carmencita5065";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "10.5.4";
}
