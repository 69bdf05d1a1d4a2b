package com.Solvinor.Pro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.Solvinor.Pro";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "3.5.5";
}
