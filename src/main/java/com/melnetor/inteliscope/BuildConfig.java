package com.melnetor.inteliscope;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melnetor.inteliscope";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "2.3.42";
  public static final String END_POINT = "http://backend.example:8080/inteliscope/";
}
