package top.aldavo.app;

/**
 * 自动生成的构建配置。请不要手动修改。
 */
public final class BuildConfig {

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "top.aldavo.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 14;

  public static final String VERSION_NAME = "2.4.0";

  public static final String API_BASE_URL = "https://www.gamehub.example";

}
