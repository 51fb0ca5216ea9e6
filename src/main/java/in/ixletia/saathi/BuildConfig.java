package in.ixletia.saathi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.ixletia.saathi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.4";
  public static final String API_BASE_URL = System.getProperty("saathi.api.base", "https://app.example/api/v1/");
  public static final String SAATHI_HOST = "app.example";
  public static final String SAATHI_WEB_URL = "https://app.example";
  public static final String CASHFREE_RETURN_URL = "https://app.example/api/payment-return.php";
}
