package pt.inicial11.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pt.inicial11.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.4.25";
  public static final boolean ADMOB_ENABLED = true;
}
