package com.solvenor.catcamera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvenor.catcamera";
  public static final String BUILD_TYPE = "release";
  public static final String STORE_PACKAGE_NAME = "com.example.bgeraser";
}
