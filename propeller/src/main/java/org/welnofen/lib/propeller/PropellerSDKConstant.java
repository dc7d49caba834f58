package org.welnofen.lib.propeller;

/**
 * Definitions of static constants throughout the SDK
 */
final class PropellerSDKConstant
{
  /**
   * Creates a new instance of this class
   *
   * @throws AssertionError Exception thrown when invoked
   */
  private PropellerSDKConstant()
  {
    // Reached through reflection only, since the constructor is private.
    throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
  }

  // Change to appropriate DEBUG mode for debugging purposes
  public static final PropellerSDKDebug DEBUG = new PropellerSDKDebug(PropellerSDKDebug.Mode.NONE);

  // Enables/disables verbose log output
  public static final boolean VERBOSE_LOGGING_ENABLED = false;

  // The version identifiers of this app being run
  public static final String LAUNCHER_VERSION = "4.1";
  public static final String BUILD_NUMBER = "141";
  /**
   * Example: "4.1" and "141" give "4.1.141".
   */
  public static final String LIBRARY_VERSION = LAUNCHER_VERSION + "." + BUILD_NUMBER;

  public static final boolean IS_DEBUG_BUILD = false;

  public static final String OS_TYPE = "Android";

  public static final String JS_INTERFACE = "welnofenHostInterface";

  // Android system message constants
  public static final int REQUEST_CODE = 123456;

  // Launcher supplied url scheme
  public static final String WELNOFEN_URL_SCHEME = "grantoohost://";

  // Identifiers for push notification extras and values
  public static final String WELNOFEN_NOTIFICATION_KEY_ID = "welnofenId";
  public static final String WELNOFEN_NOTIFICATION_VALUE_ID = "faddface";
  public static final String WELNOFEN_UID_PREFIX = "g2_";

  // String qualifier added to storage names to ensure uniqueness
  public static final String SHARED_PREFERENCES_QUALIFIER = ".psdk";

  // The hard-coded storage folder used by the internal storage implementation
  public static final String INTERNAL_STORAGE_FOLDER = "/psdk";

  // The hard-coded salt value for validating all analytics packets
  public static final String ANALYTICS_SALT = "ANALYTICS_SALT_PLACEHOLDER";

  // String identifying which push notification provider is in use
  public static final String PUSH_NOTIFICATION_PROVIDER = "gcms";
  public static final String PUSH_NOTIFICATION_VERSION = "2";
}
