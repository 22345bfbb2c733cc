package elbelor.pogoenterprise.com.br.elbelor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pogoenterprise.appcenter.workforce.prd";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "workForceFlavor";
  public static final int VERSION_CODE = 4615;
  public static final String VERSION_NAME = "4.6.15";
}
