/*
 * Fallback constants for the SDK's networking, analytics sampling, loading screen, cooldowns and
 * local notifications. The private constructor throws, so the class is used only through its
 * static fields.
 */
package org.welnofen.lib.propeller;

final class PropellerSDKDefault
{
  /**
   * Creates a new instance of this class
   *
   * @throws AssertionError Exception thrown when invoked
   */
  private PropellerSDKDefault()
  {
    throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
  }

  public static final int HTTP_CONNECTION_TIMEOUT = 45000; // 45 seconds
  public static final int HTTP_READ_TIMEOUT = 45000; // 45 seconds

  public static final int HTTP_MAX_RETRIES = 3;

  public static final long ANALYTICS_SAMPLING_FACTOR = 1;

  public static final long TIMEOUT_LOADING_SCREEN = 180;
  public static final long LOADING_UPDATE_TIMER_GRAIN = 100;
  public static final String COLOR_LOADING_SCREEN = "#021525";
  public static final String PORTRAIT_LOADING_SCREEN = "";
  public static final String LANDSCAPE_LOADING_SCREEN = "";

  public static final long COOLDOWN_SYNC_CHALLENGE_COUNTS = 180;
  public static final long COOLDOWN_SYNC_TOURNAMENT_INFO = 900;
  public static final long COOLDOWN_REQUEST_DYNAMIC_DATA = 86400;

  public static final long LOCAL_NOTIFICATION_TOURNAMENT_START_WARN_OFFSET = -86400;
  public static final long LOCAL_NOTIFICATION_TOURNAMENT_END_WARN_OFFSET = -10800;

  public static final int LOCAL_NOTIFICATION_OFF_HOUR_START = 0;
  public static final int LOCAL_NOTIFICATION_OFF_HOUR_END = 7;

  public static final String ANALYTICS_API_URL = "http://analytics.sdk-vendor.example";
  /**
   * With a cap of 75, for example, 80 cached events would go out as one summary event plus the
   * newest 75.
   */
  public static final int MAX_CACHED_ANALYTICS_EVENTS = 75;
}
