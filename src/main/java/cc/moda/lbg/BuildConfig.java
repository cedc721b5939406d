package cc.moda.lbg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cc.moda.lbg";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.0";
  public static final String SEED = "WKhUeP6lHl4V1liASnfZMo1v2i95yOEY";
}
