package com.talrovan.Intelsys;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "nl.regentmobile.demtech";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demtech";
  public static final int VERSION_CODE = 64;
  public static final String VERSION_NAME = "1.5.19";
}
