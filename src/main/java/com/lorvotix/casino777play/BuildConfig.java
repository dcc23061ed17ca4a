package com.lorvotix.casino777play;

public final class  BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.samplemaker.casino777play";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5";
  public static final int VERSION_CODE = 2;
}
