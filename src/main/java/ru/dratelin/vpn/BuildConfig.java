package ru.dratelin.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.dratelin.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.12.13";
  public static final int VERSION_CODE = 325;
}
