package com.valvizo.sismografo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvizo.sismografo_adv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.3";
  public static final boolean IS_PRO = false;
}
