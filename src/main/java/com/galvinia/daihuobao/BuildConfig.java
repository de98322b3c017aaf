package com.galvinia.daihuobao;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galvinia.daihuobao";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 152;
  public static final String VERSION_NAME = "1.5.0";
  public static final String OAK = "0f314754020e2fce7a4c2e041605f24f7";
  public static final String UTSVersion = "35383942323032";
}
