/*
 * Maps each SDK setting to its dynamic-data key and a default, and resolves its current value by
 * preferring a stored override over that default. value() loads the stored dynamic data bundle,
 * takes the JSON string saved under the entry's key, and runs it through the parse helpers, which
 * read a type field and a value field and convert the value to a Java type chosen by that type. A
 * failure at any step makes the helpers return null, so value() falls back to the default. URL
 * entries take their default from the SDK's current environment at read time.
 */
package org.welnofen.lib.propeller;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PropellerSDKDynamicData
 * <p/>
 * All available SDK constants configurable via the dynamic data API.
 *
 * @hide
 */

enum PropellerSDKDynamicData {
    /**
     * Long defaults keep numeric defaults the same type as INTEGER overrides, which parse to Long.
     */
    ANALYTICS_SAMPLING_FACTOR                       ("AnalyticsDivisor", PropellerSDKDefault.ANALYTICS_SAMPLING_FACTOR),
    TIMEOUT_LOADING_SCREEN                          ("LoadingScreenTimeout", PropellerSDKDefault.TIMEOUT_LOADING_SCREEN),
    COLOR_LOADING_SCREEN                            ("LoadingScreenColor", PropellerSDKDefault.COLOR_LOADING_SCREEN),
    PORTRAIT_LOADING_SCREEN                         ("LoadingScreenPortrait", PropellerSDKDefault.PORTRAIT_LOADING_SCREEN),
    LANDSCAPE_LOADING_SCREEN                        ("LoadingScreenLandscape", PropellerSDKDefault.LANDSCAPE_LOADING_SCREEN),

    COOLDOWN_SYNC_CHALLENGE_COUNTS                  ("SyncChallengeCountsCooldown", PropellerSDKDefault.COOLDOWN_SYNC_CHALLENGE_COUNTS),
    /**
     * Cooldowns are in seconds: 900 is 15 minutes, and 86400 is one day.
     */
    COOLDOWN_SYNC_TOURNAMENT_INFO                   ("SyncTournamentInfoCooldown", PropellerSDKDefault.COOLDOWN_SYNC_TOURNAMENT_INFO),
    COOLDOWN_REQUEST_DYNAMIC_DATA                   ("MaxCacheAge", PropellerSDKDefault.COOLDOWN_REQUEST_DYNAMIC_DATA),

    /**
     * Each URL default is wrapped in RuntimeDefaultValue so it is read from
     * PropellerSDK.getEnvironment() on every defaultValue() call, not fixed when the enum loads. A
     * later environment switch, or DEBUG endpoints set through setDebugEnvironment(), therefore
     * takes effect without rebuilding anything.
     */
    ONLINE_SDK_URL                                  ("OnlineSdkUrl", new RuntimeDefaultValue() { @Override public Object get() { return PropellerSDK.getEnvironment().onlineSdkUrl(); } }),
    WELNOFEN_API_URL                                 ("WelnofenApiUrl", new RuntimeDefaultValue() { @Override public Object get() { return PropellerSDK.getEnvironment().welnofenApiUrl(); } }),
    TOURNAMENT_API_URL                              ("TournamentApiUrl", new RuntimeDefaultValue() { @Override public Object get() { return PropellerSDK.getEnvironment().tournamentApiUrl(); } }),
    CHALLENGE_API_URL                               ("ChallengeApiUrl", new RuntimeDefaultValue() { @Override public Object get() { return PropellerSDK.getEnvironment().challengeApiUrl(); } }),
    CDN_API_URL                                     ("CdnApiUrl", new RuntimeDefaultValue() { @Override public Object get() { return PropellerSDK.getEnvironment().cdnApiUrl(); } }),
    TRANSACTION_API_URL                             ("TransactionApiUrl", new RuntimeDefaultValue() { @Override public Object get() { return PropellerSDK.getEnvironment().transactionApiUrl(); } }),

    /**
     * Unlike the URL entries above, this default is a fixed string and does not follow the
     * environment.
     */
    ANALYTICS_API_URL                               ("AnalyticsApiUrl", "http://analytics.gameservice.example"),
    MAX_CACHED_ANALYTICS_EVENTS                     ("MaxCachedAnalyticsEvents", PropellerSDKDefault.MAX_CACHED_ANALYTICS_EVENTS);

    /**
     * Marker for lazily computed defaults. defaultValue() checks for it with instanceof and calls
     * get(), so callers receive the computed value rather than the wrapper.
     */
    private interface RuntimeDefaultValue {
        abstract Object get();
    }

    /**
     * mKey is the name under which an override is stored in the dynamic data bundle and looked up
     * by value().
     */
    private String mKey;
    private Object mDefaultValue;

    private PropellerSDKDynamicData(final String key, final Object defaultValue) {
        mKey = key;
        mDefaultValue = defaultValue;
    }

    public String key() {
        return mKey;
    }

    public Object defaultValue() {
        if (mDefaultValue instanceof RuntimeDefaultValue) {
            return ((RuntimeDefaultValue)mDefaultValue).get();
        } else {
            return mDefaultValue;
        }
    }

    /**
     * The default is computed first so that it is returned when no bundle is stored, the key is
     * absent, the stored JSON fails to parse, or its value cannot be converted. The stored entry
     * must be a JSON object carrying both a type field and a value field. The type inside that
     * object decides the Java type returned, so an override can differ in type from the default.
     */
    public Object value(final Context context) {
        Object value = defaultValue();

        // Check to see if it has been set explicitly and return that value if so

        final Bundle setDynamicData = PropellerSDKStorage.loadDynamicData(context);
        if (setDynamicData != null) {
            final JSONObject setDynamicDataNode = JSONHelper.parseJSONObject(setDynamicData.getString(key()));
            if (setDynamicDataNode != null) {
                final Object setValue = parseValue(setDynamicDataNode);
                if (setValue != null) {
                    value = setValue;
                }
            }
        }

        return value;
    }

    /*
     * Helper methods for dataType and value parsing
     */

    public static WelnofenAPI.DataType parseDataType(final String dataJSON) {
        // Empty or null input returns null without logging, and malformed JSON is logged and also
        // yields null.
        if (TextUtils.isEmpty(dataJSON)) {
            return null;
        }

        try {
            return PropellerSDKDynamicData.parseDataType(new JSONObject(dataJSON));
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data type");
        }

        return null;
    }

    public static WelnofenAPI.DataType parseDataType(final JSONObject dataObject) {
        if (dataObject == null) {
            return null;
        }

        String typeValue = null;
        try {
            typeValue = dataObject.getString(WelnofenAPI.DataField.DATA_TYPE.value());
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data type");
            return null;
        }

        // An unknown type name logs a warning and returns null, which parseValue(JSONObject) then
        // turns into a null value.
        final WelnofenAPI.DataType dataType = WelnofenAPI.DataType.findByValue(typeValue);
        if (dataType == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Encountered unknown dynamic data type");
        }

        return dataType;
    }

    public static Object parseValue(final String dataJSON) {
        if (TextUtils.isEmpty(dataJSON)) {
            return null;
        }

        try {
            return PropellerSDKDynamicData.parseValue(new JSONObject(dataJSON));
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data value");
        }

        return null;
    }

    /**
     * Takes the type from the object's own type field and then delegates, so a missing or unknown
     * type makes the result null.
     */
    public static Object parseValue(final JSONObject dataObject) {
        return PropellerSDKDynamicData.parseValue(dataObject, PropellerSDKDynamicData.parseDataType(dataObject));
    }

    /**
     * Uses the caller-supplied type and ignores any type field inside the JSON.
     */
    public static Object parseValue(final String dataJSON, final WelnofenAPI.DataType dataType) {
        if (TextUtils.isEmpty(dataJSON)) {
            return null;
        }

        try {
            return PropellerSDKDynamicData.parseValue(new JSONObject(dataJSON), dataType);
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data value");
        }

        return null;
    }

    public static Object parseValue(final JSONObject dataObject, final WelnofenAPI.DataType dataType) {
        if (dataObject == null || dataType == null) {
            return null;
        }

        String valueStringValue = null;
        try {
            // The value field is read as a string for every type and converted by the switch
            // below. A missing field is logged and yields null.
            valueStringValue = dataObject.getString(WelnofenAPI.DataField.DATA_VALUE.value());
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data value");
            return null;
        }

        try {
            switch (dataType) {
            case STRING:
            case IMAGE:
            case VIDEO:
                return valueStringValue;
            case INTEGER:
                // For example, "30" becomes the Long 30, while "3.5" or "abc" throws
                // NumberFormatException and ends as null.
                return Long.parseLong(valueStringValue);
            case DECIMAL:
                return Double.parseDouble(valueStringValue);
            case BOOLEAN:
                // Boolean.parseBoolean never throws. Only "true" in any letter case gives true,
                // and any other text, such as "yes" or "1", gives false rather than null.
                return Boolean.parseBoolean(valueStringValue);
            default:
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Encountered unhandled dynamic data type");
                break;
            }
        } catch (final NumberFormatException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem parsing dynamic data value");
        }

        // Reached for unhandled types and failed numeric parses. value() treats null as no usable
        // override.
        return null;
    }
}
