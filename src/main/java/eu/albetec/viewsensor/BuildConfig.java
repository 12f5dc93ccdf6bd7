package eu.albetec.viewsensor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.albetec.viewsensor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "albetec";
  public static final int VERSION_CODE = 304;
  public static final String VERSION_NAME = "3.04";
}
