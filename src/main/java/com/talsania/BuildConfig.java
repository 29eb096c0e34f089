package com.talsania;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talsania";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 23302;
  public static final String VERSION_NAME = "2.33.0";
}
