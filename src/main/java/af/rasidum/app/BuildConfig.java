package af.rasidum.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "af.rasidum.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.22.0";
  public static final boolean DEBUG = false;
  public static final String DEFAULT_SERVER = "https://app-server.example/Demo/Rasidum/";
  public static final String LEGACY_SERVER = "https://app-server.example/Demo/Rasidum/";
  public static final boolean SMS_ENABLED = true;
}
