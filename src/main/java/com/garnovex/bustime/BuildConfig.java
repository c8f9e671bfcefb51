package com.garnovex.bustime;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "edu.example.bustime.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "EXAMPLE";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.4.1";
}
