/*
 * Builds analytics events as JSON, keeps them in storage between sends, and posts them in batches
 * to the analytics endpoint. init must run once before instance() returns a usable object, and its
 * device and build strings are then copied into every event. cache() appends a serialized event to
 * the stored list. send() moves to the UI thread and drains that list. It folds any entries beyond
 * the dynamic cap into one summary event, rewrites each event's millisecond timestamp as seconds
 * relative to the send time, and posts a Base64 packet with an MD5 token.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that provides convenience methods for generating and sending out analytics packets to the back end.
 * All of the fields of each packet are laid out in this one file.
 */
class PropellerSDKAnalytics
{
  /**
   * Common view of both key enums, so setDataField can write either kind; value() is the JSON key,
   * and name() comes from Enum.name() and is used only in log messages.
   */
  private interface DataField
  {
    String value();
    String name();
  }

  /**
   * The properties of an analytics packet
   */
  public enum Property implements DataField
  {
    /**
     * Caller-facing keys for the per-event properties map; none of their JSON names match an
     * AnalyticsDataField name, so caller values never overwrite the standard fields. The last two
     * are filled only by the truncation summary.
     */
    TOURNAMENT_ID("tournamentId"),
    MATCH_ID("matchId"),
    APP_RUN_TYPE("appRunType"),
    TRUNCATED_EVENTS_COUNT("truncatedEventsCount"),
    TRUNCATED_EVENTS_SECONDS_SINCE_TIMESTAMP("truncatedEventsSecondsSinceTimestamp");

    private String mValue;

    private Property(String value)
    {
      mValue = value;
    }

    /**
     * Gets the string value representation of this property
     *
     * @return The string value representation
     */
    public String value()
    {
      return mValue;
    }
  }

  // The data fields in an analytics packet
  private enum AnalyticsDataField implements DataField
  {
    /**
     * Keys written by this class itself: EVENTS wraps the outer packet array, EVENT and PROPERTIES
     * make up each event object, and the rest are entries inside PROPERTIES.
     */
    EVENTS("events"),
    PROPERTIES("properties"),
    GAME_ID("gameId"),
    ANALYTICS_ID("analyticsId"),
    EVENT("event"),
    OS_TYPE("osType"),
    OS_VERSION("osVersion"),
    PLATFORM("platform"),
    LAUNCHER_VERSION("clientVersion"),
    BUILD_NUMBER("clientBuildVersion"),
    ANALYTICS_SAMPLING_FACTOR("analyticsDivisor"),
    /**
     * Holds System.currentTimeMillis() while an event sits in the cache; it is rewritten to a
     * signed seconds offset just before posting.
     */
    SECONDS_SINCE_TIMESTAMP("secondsSinceTimestamp"),
    USER_ANALYTICS_ID("userAnalyticsId"),
    USER_TYPE("userType"),
    USER_CREATED_AT("userCreatedAt"),
    USER_DAYS_SINCE_CREATED("userDaysSinceCreated"),
    USER_COUNTRY_CODE("userCountryCode"),
    USER_TESTING_GROUP("userTestingGroup"),
    USER_ANALYTICS_DIVISOR("userAnalyticsDivisor");

    private String mValue;

    private AnalyticsDataField(String value)
    {
      mValue = value;
    }

    /**
     * Gets the string value representation of this data field
     *
     * @return The string value representation
     */
    public String value()
    {
      return mValue;
    }
  }

  /**
   * Stays null until init; instance() returns it as is, so a call made before init gets null.
   */
  private static PropellerSDKAnalytics sInstance;

  /**
   * Set by the first init call and copied into every event's properties; null values are left out,
   * except that a null game id or analytics id makes event creation fail.
   */
  private String mGameID;
  private String mAnalyticsID;
  private String mOSType;
  private String mOSVersion;
  private String mPlatform;
  private String mLauncherVersion;
  private String mBuildNumber;

  // Constructor
  private PropellerSDKAnalytics(String gameID, String analyticsID, String osType, String osVersion, String platform,
      String launcherVersion, String buildNumber)
  {
    mGameID = gameID;
    mAnalyticsID = analyticsID;
    mOSType = osType;
    mOSVersion = osVersion;
    mPlatform = platform;
    mLauncherVersion = launcherVersion;
    mBuildNumber = buildNumber;
  }

  /**
   * Initializes the singleton analytics manager instance. Must be invoked before any analytics packet creation
   *
   * @param gameID Unique id of the game
   * @param analyticsID Unique id of the selected analytics reporting category (set) for this game
   * @param osType String value of the device's operating system type
   * @param osVersion String value of the device's operating system version
   * @param platform String value for the device's specific model/brand information
   * @param launcherVersion String value for the version of the launcher utilizing the SDK
   * @param buildNumber String value for the build number of this app version utilizing the SDK
   */
  public static void init(String gameID, String analyticsID, String osType, String osVersion, String platform,
      String launcherVersion, String buildNumber)
  {
    // Only the first call creates the instance; later calls are ignored even with different
    // arguments.
    if (sInstance == null) {
      sInstance = new PropellerSDKAnalytics(gameID, analyticsID, osType, osVersion, platform, launcherVersion,
          buildNumber);
    }
  }

  public static PropellerSDKAnalytics instance()
  {
    return sInstance;
  }

  /**
   * Writes one key and reports success; any null argument returns false without writing, which is
   * how optional fields with no value are left out of the event.
   */
  private boolean setDataField(JSONObject data, DataField dataField, Object value)
  {
    if ((data == null) || (dataField == null) || (value == null)) {
      return false;
    }
    try {
      data.put(dataField.value(), value);
    } catch (JSONException jsonException) {
      PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, jsonException, "Problem setting data field "
          + dataField.name());
      return false;
    }

    return true;
  }

  /**
   * Accepts Integer, Long or String and stores a long, so numeric strings from user details become
   * JSON numbers: "12" is stored as 12. Text such as "abc", or any other type, leaves the key
   * absent and returns false.
   */
  private boolean setDataFieldLong(JSONObject data, DataField dataField, Object value)
  {
    if ((data == null) || (dataField == null) || (value == null)) {
      return false;
    }
    else if (!(value instanceof Integer) && !(value instanceof Long) && !(value instanceof String)) {
      return false;
    }

    long longValue = 0;
    try {
      longValue = Long.parseLong(value.toString());
    } catch (NumberFormatException numberFormatException) {
      PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, numberFormatException, "Problem setting data field "
          + dataField.name());
      return false;
    }

    return setDataField(data, dataField, longValue);
  }

  /**
   * Returns null when the context, event name, game id or analytics id is missing; all other
   * fields are best effort. User details are loaded from storage on each call, followed by caller
   * properties, then the sampling factor and the current time.
   */
  private JSONObject createEventJSON(Context context, String event, Map<Property, Object> properties)
  {
    if ((context == null) || TextUtils.isEmpty(event))  {
      return null;
    }

    JSONObject eventJSON = new JSONObject();
    if (!setDataField(eventJSON, AnalyticsDataField.EVENT, event)) {
      return null;
    }

    JSONObject propertiesJSON = new JSONObject();
    if (!setDataField(propertiesJSON, AnalyticsDataField.GAME_ID, mGameID)
        || !setDataField(propertiesJSON, AnalyticsDataField.ANALYTICS_ID, mAnalyticsID)) {
      return null;
    }
    setDataField(propertiesJSON, AnalyticsDataField.OS_TYPE, mOSType);
    setDataField(propertiesJSON, AnalyticsDataField.OS_VERSION, mOSVersion);
    setDataField(propertiesJSON, AnalyticsDataField.PLATFORM, mPlatform);
    setDataField(propertiesJSON, AnalyticsDataField.LAUNCHER_VERSION, mLauncherVersion);
    setDataField(propertiesJSON, AnalyticsDataField.BUILD_NUMBER, mBuildNumber);

    Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
    if (userDetails != null) {
      setDataField(propertiesJSON, AnalyticsDataField.USER_ANALYTICS_ID, userDetails.getString(
          PropellerSDKUserDetail.ANALYTICS_ID.value()));
      setDataField(propertiesJSON, AnalyticsDataField.USER_TYPE, userDetails.getString(
          PropellerSDKUserDetail.TYPE.value()));
      setDataField(propertiesJSON, AnalyticsDataField.USER_CREATED_AT, userDetails.getString(
          PropellerSDKUserDetail.START_DATE.value()));
      setDataFieldLong(propertiesJSON, AnalyticsDataField.USER_DAYS_SINCE_CREATED, userDetails.getString(
          PropellerSDKUserDetail.AGE.value()));
      setDataField(propertiesJSON, AnalyticsDataField.USER_COUNTRY_CODE, userDetails.getString(
          PropellerSDKUserDetail.COUNTRY.value()));
      setDataField(propertiesJSON, AnalyticsDataField.USER_TESTING_GROUP, userDetails.getString(
          PropellerSDKUserDetail.TESTING_GROUP.value()));
      setDataFieldLong(propertiesJSON, AnalyticsDataField.USER_ANALYTICS_DIVISOR, userDetails.getString(
          PropellerSDKUserDetail.ANALYTICS_DIVISOR.value()));
    }

    if ((properties != null) && !properties.isEmpty()) {
      // Null keys are skipped and null values are dropped by setDataField, so a partly filled map
      // still yields an event.
      for (Property property : properties.keySet()) {
        if (property == null) {
          continue;
        }
        setDataField(propertiesJSON, property, properties.get(property));
      }
    }

    setDataField(propertiesJSON, AnalyticsDataField.ANALYTICS_SAMPLING_FACTOR,
        PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context));
    // Stored as raw milliseconds; appendEventJSON turns it into the relative seconds offset when
    // the event is sent.
    setDataField(propertiesJSON, AnalyticsDataField.SECONDS_SINCE_TIMESTAMP, System.currentTimeMillis());
    setDataField(eventJSON, AnalyticsDataField.PROPERTIES, propertiesJSON);
    return eventJSON;
  }

  /**
   * Summarizes the events dropped by the cap as one event named "Truncated events", carrying their
   * count and the seconds offset of the oldest one. Only the first entry is parsed, and it must
   * still hold raw milliseconds, as cache() stores them.
   */
  private JSONObject createTruncatedEventJSON(Context context, List<Object> truncatedEvents, long referenceTimestamp)
  {
    if ((context == null) || (truncatedEvents == null) || truncatedEvents.isEmpty()) {
      return null;
    }
    else if (!(truncatedEvents.get(0) instanceof String)) {
      return null;
    }

    String firstTruncatedEvent = (String) truncatedEvents.get(0);
    int numTruncatedEvents = truncatedEvents.size();

    long firstTruncatedEventTimestamp = 0;
    try {
      JSONObject firstTruncatedEventJSON = new JSONObject(firstTruncatedEvent);
      JSONObject firstTruncatedEventPropertiesJSON = firstTruncatedEventJSON.getJSONObject(
          AnalyticsDataField.PROPERTIES.value());
      firstTruncatedEventTimestamp = firstTruncatedEventPropertiesJSON.getLong(
          AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value());
    } catch (Exception exception) {
      PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, exception, "Problem appending truncated event JSON");
      return null;
    }

    // For example, an oldest truncated event at 1,000,000 ms with a reference of 1,600,000 ms
    // gives -600.
    long truncatedEventOffsetSeconds = (firstTruncatedEventTimestamp - referenceTimestamp) / 1000;

    Map<Property, Object> properties = new HashMap<Property, Object>();
    properties.put(Property.TRUNCATED_EVENTS_COUNT, numTruncatedEvents);
    properties.put(Property.TRUNCATED_EVENTS_SECONDS_SINCE_TIMESTAMP, truncatedEventOffsetSeconds);
    return createEventJSON(context, "Truncated events", properties);
  }

  /**
   * Replaces the event's stored millisecond timestamp, in place, with whole seconds relative to
   * referenceTimestamp, then appends the event. An event missing its properties or timestamp is
   * not appended, and false is returned.
   */
  private boolean appendEventJSON(JSONArray eventsJSON, JSONObject eventJSON, long referenceTimestamp)
  {
    if ((eventsJSON == null) || (eventJSON == null)) {
      return false;
    }

    JSONObject propertiesJSON = null;
    try {
      propertiesJSON = eventJSON.getJSONObject(AnalyticsDataField.PROPERTIES.value());
    } catch (Exception exception) {
      PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, exception, "Missing expected analytics data field "
          + AnalyticsDataField.PROPERTIES.name());
      return false;
    }

    long timestamp = 0;
    try {
      timestamp = propertiesJSON.getLong(AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value());
    } catch (JSONException jsonException) {
      PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem parsing analytics data property "
          + AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.name());
      return false;
    }

    // Integer division truncates toward zero: an event at 998,500 ms sent at 1,000,000 ms gets -1,
    // not -2.
    long offsetSeconds = (timestamp - referenceTimestamp) / 1000;
    try {
      propertiesJSON.put(AnalyticsDataField.SECONDS_SINCE_TIMESTAMP.value(), Long.valueOf(offsetSeconds));
    } catch (JSONException jsonException) {
      PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem setting event timestamp offset");
      return false;
    }

    eventsJSON.put(eventJSON);
    return true;
  }

  /**
   * Caches an analytics event
   *
   * @param context The context in which the call is running
   * @param event The name of the event to cache
   * @param properties (Optional) The Property objects and respective values for the given event
   * @return TRUE if the event was successfully cached, otherwise FALSE
   */
  public boolean cache(Context context, String event, Map<Property, Object> properties)
  {
    if ((context == null) || TextUtils.isEmpty(event))  {
      return false;
    }

    // Get the collection of events to date (if any)
    List<Object> events = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
    if (events == null) {
      events = new ArrayList<Object>();
    }

    // Create the JSON of the new event
    JSONObject eventJSON = createEventJSON(context, event, properties);
    if (eventJSON == null) {
      return false;
    }

    // Add the new event and store the collection
    events.add(eventJSON.toString());
    return PropellerSDKStorage.storeCachedAnalyticsEvents(context, events);
  }

  /**
   * Sends an analytics packet
   *
   * @param activity The activity in which the call is running
   * @param event The name of the event to send
   * @param properties (Optional) The Property objects and respective values for the given event
   */
  public void send(final Activity activity, final String event, final Map<Property, Object> properties)
  {
    // The packet is built and the request started on the UI thread; a null activity throws a
    // NullPointerException here.
    sendOnUiThread(activity, event, properties);
  }

  private void sendOnUiThread(final Activity activity, final String event, final Map<Property, Object> properties)
  {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The cast selects the private send(Context, ...) overload; without it, the call would
        // resolve to send(Activity, ...) and keep re-posting itself.
        send((Context) activity, event, properties);
      }
    });
  }

  /**
   * Packet order is the truncation summary first, then the remaining cached events oldest first,
   * then the new event. If the new event can't be built, only the cached ones are sent.
   */
  private void send(Context context, String event, Map<Property, Object> properties)
  {
    if ((context == null) || TextUtils.isEmpty(event))  {
      return;
    }

    JSONObject eventJSON = createEventJSON(context, event, properties);
    // A single reference time is shared by every event in the packet, so their offsets are
    // comparable.
    long currentTime = System.currentTimeMillis();
    JSONArray eventsJSON = new JSONArray();

    // Include any cached events too, if present
    List<Object> events = PropellerSDKStorage.loadCachedAnalyticsEvents(context);
    if (events != null) {
      // The stored cache is cleared before anything is posted, so each cached event goes into one
      // packet only, whatever the request's outcome.
      PropellerSDKStorage.storeCachedAnalyticsEvents(context, null);

      int numCachedEvents = events.size();
      // Keeps the newest maxCachedEvents entries: with 80 cached and a cap of 75, thresholdIndex
      // is 5, the first 5 become one summary event, and entries 5 to 79 are sent individually.
      int maxCachedEvents = ((Number) PropellerSDKDynamicData.MAX_CACHED_ANALYTICS_EVENTS.value(context)).intValue();
      if (numCachedEvents > maxCachedEvents) {
        int thresholdIndex = numCachedEvents - maxCachedEvents;
        JSONObject truncatedEventJSON = createTruncatedEventJSON(context, events.subList(0, thresholdIndex),
            currentTime);
        if (truncatedEventJSON != null) {
          appendEventJSON(eventsJSON, truncatedEventJSON, currentTime);
        }

        events = events.subList(thresholdIndex, numCachedEvents);
      }

      for (Object eventObject : events) {
        // Entries that are not strings, or not valid JSON, are skipped, so one bad entry doesn't
        // block the rest.
        if (!(eventObject instanceof String)) {
          continue;
        }

        try {
          appendEventJSON(eventsJSON, new JSONObject((String) eventObject), currentTime);
        } catch (JSONException jsonException) {
          PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem parsing cached event JSON");
        }
      }
    }

    if (eventJSON != null) {
      appendEventJSON(eventsJSON, eventJSON, currentTime);
    }

    JSONObject dataJSON = new JSONObject();
    setDataField(dataJSON, AnalyticsDataField.EVENTS, eventsJSON);
    String dataString = dataJSON.toString();

    // Base64 without line breaks
    String data = Base64.encodeToString(dataString.getBytes(), Base64.NO_WRAP);
    // The token depends on the exact Base64 text, so any change to the data changes the token.
    String token = PropellerSDKUtil.md5(data + PropellerSDKConstant.ANALYTICS_SALT);

    ParameterMap params = new ParameterMap();
    params.add(WelnofenAPI.DataField.DATA.value(), data);
    params.add(WelnofenAPI.DataField.TOKEN.value(), token);

    // The endpoint is the dynamic analytics URL plus "/track", split into a base URL for the
    // client and a path for the post.
    Uri uri = Uri.parse(PropellerSDKDynamicData.ANALYTICS_API_URL.value(context) + "/track");
    String baseUrl = PropellerSDKUtil.getBaseUrl(uri);
    String urlPath = PropellerSDKUtil.getUrlPath(uri);
    AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(baseUrl);
    // The callback only logs; a failed packet is not put back in the cache, and the request
    // completes after send returns.
    AsyncCallback httpCallback = new AsyncCallback() {
      @Override
      public void onError(Exception exception) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, exception, "Sending analytics failed");
      }

      @Override
      public void onComplete(HttpResponse httpResponse) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Sending analytics succeeded");
      }
    };
    httpClient.post(urlPath, params, httpCallback);
  }
}
