package net.garnetix.dmstudio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.garnetix.dmstudio";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.12";
  public static final int VERSION_CODE = 17;
}
