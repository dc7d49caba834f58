/*
 * Persists the SDK's small pieces of state, one SharedPreferences file per kind of data, and gives
 * typed load and store helpers for each kind. Version 0 Bundle data is kept as flat typed entries.
 * Version 1 Bundle data and every list are kept as one JSON string under the data key, with the
 * version stored beside it. Most single-value setters load the whole Bundle, change one entry and
 * store it back, so other entries in the file survive, and a failed load makes the store fail.
 */
package org.welnofen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PropellerSDKStorage {

    /**
     * Read with a default of 0, so a file without this entry is treated as the flat layout.
     */
    private static final String SHARED_PREFERENCES_KEY_VERSION = "version";
    /**
     * In the JSON layouts this key holds the entire serialized value. The notifications mask file
     * also uses it as a plain Bundle key.
     */
    private static final String SHARED_PREFERENCES_KEY_DATA = "data";

    private static final String SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY
            = "applicationLaunchActivity";

    private static final String SHARED_PREFERENCES_KEY_APPLICATION_ICON
            = "applicationIcon";

    private static final String SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN
            = "applicationFirstRun";

    /**
     * Each constant gives a file suffix and the layout it is written in. Loads follow the version
     * found on disk, while the next non-empty store rewrites the file in the version given here.
     */
    private enum SharedPreferenceType {
        USER_DETAILS(".user_details", 0),
        SOCIAL_LOGIN(".social_login", 0),
        DYNAMIC_DATA(".dynamic_data", 0),
        TOURNAMENT_INFO(".tournament_info", 0),
        COOLDOWN(".cooldown", 0),
        APPLICATION(".application", 0),
        LAST_MATCH_RESULT(".last_match_result", 1),
        CACHED_IMAGE(".cached_image", 0),
        ANALYTICS_EVENTS(".analytics_events", 0),
        ENABLED_NOTIFICATIONS_MASK(".enabled_notifications_mask", 0);

        private String mQualifier;
        private int mVersion;

        SharedPreferenceType(final String qualifier, final int version) {
            mQualifier = qualifier;
            mVersion = version;
        }

        public String qualifier() {
            return mQualifier;
        }

        public int version() {
            return mVersion;
        }
    }

    /**
     * Throws even when reached through reflection, so no instance can be created.
     */
    private PropellerSDKStorage() {
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * The name is the application's package name, then the SDK qualifier constant, then the type's
     * suffix such as ".cooldown". MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences getSharedPreferences(final Context context,
                                                          final SharedPreferenceType type) {
        if (context == null || type == null) return null;

        Context applicationContext = context.getApplicationContext();
        String sharedPreferencesName = applicationContext.getPackageName();

        sharedPreferencesName += PropellerSDKConstant.SHARED_PREFERENCES_QUALIFIER;
        sharedPreferencesName += type.qualifier();

        return applicationContext.getSharedPreferences(sharedPreferencesName,
                Context.MODE_PRIVATE);
    }

    /**
     * Decodes by the version stored in the file, not the type's current version. Version 0 always
     * gives a Bundle, which is empty when nothing is stored. Version 1 gives null when the stored
     * string cannot be turned into a JSONObject and then a Bundle. An unknown version also gives
     * null.
     */
    private static Bundle loadBundle(final Context context, final SharedPreferenceType type) {
        SharedPreferences sharedPreferences = getSharedPreferences(context, type);

        if (sharedPreferences == null) return null;

        Bundle data = null;
        int version = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);

        switch (version) {
            case 0:
                data = new Bundle();

                Object value;
                Map<String, ?> map = sharedPreferences.getAll();

                for (String key : map.keySet()) {
                    // Skips the version bookkeeping entry and null values, so only data keys reach
                    // the Bundle.
                    if (key == null || key == SHARED_PREFERENCES_KEY_VERSION
                            || (value = map.get(key)) == null) continue;

                    if (value instanceof String) {
                        data.putString(key, (String)value);

                    } else if (value instanceof Long) {
                        data.putLong(key, (Long)value);

                    } else if (value instanceof Integer) {
                        data.putInt(key, (Integer)value);

                    } else if (value instanceof Double) {
                        data.putDouble(key, (Double)value);

                    } else if (value instanceof Float) {
                        data.putFloat(key, (Float)value);

                    } else if (value instanceof Boolean) {
                        data.putBoolean(key, (Boolean)value);

                    } else {
                        // An unhandled type is logged and left out, and the load goes on.
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                "Unable to load unhandled type for " + key);
                    }
                }
                break;

            case 1:
                JSONObject jsonData = null;
                String jsonDataString = sharedPreferences.getString(SHARED_PREFERENCES_KEY_DATA, null);

                // Leaves data null, which the load-modify-store callers treat as failure.
                if ((jsonData = JSONHelper.parseJSONObject(jsonDataString))
                        == null) break;

                try {
                    data = JSONHelper.toBundle(jsonData);

                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException,
                            "Unable to coerce JSONObject to Bundle");
                }
                break;

            default:
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                        "Unable to load unhandled version " + version);
                break;
        }

        return data;
    }

    /**
     * Lists have a single layout, version 0, which is already a JSON array string under the data
     * key.
     */
    private static List<Object> loadList(final Context context, final SharedPreferenceType type) {
        SharedPreferences sharedPreferences = getSharedPreferences(context, type);

        if (sharedPreferences == null) return null;

        List<Object> data = null;
        int version = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);

        switch (version) {
            case 0:
                JSONArray jsonData = null;
                String jsonDataString = sharedPreferences.getString(SHARED_PREFERENCES_KEY_DATA, null);

                if ((jsonData = JSONHelper.parseJSONArray(jsonDataString))
                        == null) break;

                try {
                    data = JSONHelper.toList(jsonData, false);

                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException,
                            "Unable to coerce JSONArray to List");
                }
                break;

            default:
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                        "Unable to load unhandled version " + version);
                break;
        }

        return data;
    }

    /**
     * A null or empty Bundle clears the whole file. Otherwise, when the layout on disk differs
     * from the type's version, the file is cleared first so old-layout entries are not mixed with
     * new ones. SharedPreferences applies a clear before the puts of the same commit, so the new
     * values still land.
     */
    private static boolean storeBundle(final Context context, final SharedPreferenceType type,
                                       final Bundle data) {
        SharedPreferences sharedPreferences = getSharedPreferences(context, type);

        if (sharedPreferences == null) return false;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (data == null || data.isEmpty()) {
            editor.clear();

        } else {
            int storedVersion = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
            int storingVersion = type.version();

            if (storedVersion != storingVersion) editor.clear();

            switch (storingVersion) {
                case 0:
                    Object value;

                    // A null value removes its key, so putting null into a loaded Bundle deletes
                    // that entry on this store.
                    for (String key : data.keySet()) {
                        if (key == null) continue;
                        if ((value = data.get(key)) == null) {
                            editor.remove(key);

                        } else if (value instanceof String) {
                            editor.putString(key, (String)value);

                        } else if (value instanceof Long) {
                            editor.putLong(key, (Long)value);

                        } else if (value instanceof Integer) {
                            editor.putInt(key, (Integer)value);

                        } else if (value instanceof Float) {
                            editor.putFloat(key, (Float)value);

                        } else if (value instanceof Boolean) {
                            editor.putBoolean(key, (Boolean)value);

                        } else {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                                    "Unable to store unhandled type for " + key);
                        }
                    }
                    // No version entry is written here, so the file reads back as version 0
                    // through the getInt default.
                    break;

                case 1:
                    JSONObject jsonData = null;

                    try {
                        jsonData = JSONHelper.toJSONObject(data);

                    } catch (JSONException jsonException) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException,
                                "Unable to coerce Bundle into JSONObject");
                        // Returns before commit, so the file stays as it was, and any pending
                        // clear is dropped too.
                        return false;
                    }

                    // Stored next to the JSON so that a later load picks the JSON decoding.
                    editor.putInt(SHARED_PREFERENCES_KEY_VERSION, storingVersion);
                    editor.putString(SHARED_PREFERENCES_KEY_DATA, jsonData.toString());
                    break;

                default:
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Unable to store unhandled version " + storingVersion);
                    break;
            }
        }

        return editor.commit();
    }

    /**
     * Works like storeBundle: null or empty clears the file, and otherwise the whole list becomes
     * one JSON array string.
     */
    private static boolean storeList(final Context context, final SharedPreferenceType type,
                                     final List<Object> data) {
        SharedPreferences sharedPreferences = getSharedPreferences(context, type);

        if (sharedPreferences == null) return false;

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (data == null || data.isEmpty()) {
            editor.clear();

        } else {
            int storedVersion = sharedPreferences.getInt(SHARED_PREFERENCES_KEY_VERSION, 0);
            int storingVersion = type.version();

            if (storedVersion != storingVersion) editor.clear();

            switch (storingVersion) {
                case 0:
                    JSONArray jsonData = null;

                    try {
                        jsonData = JSONHelper.toJSONArray(data);

                    } catch (JSONException jsonException) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException,
                                "Unable to coerce List into JSONArray");
                        return false;
                    }

                    editor.putInt(SHARED_PREFERENCES_KEY_VERSION, storingVersion);
                    editor.putString(SHARED_PREFERENCES_KEY_DATA, jsonData.toString());
                    break;

                default:
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN,
                            "Unable to store unhandled version " + storingVersion);
                    break;
            }
        }

        return editor.commit();
    }

    public static Bundle loadUserDetails(final Context context) {
        return loadBundle(context, SharedPreferenceType.USER_DETAILS);
    }

    /**
     * The string is stored in the Bundle under the type's own suffix, ".social_login", as its key.
     */
    public static String loadSocialLoginData(final Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.SOCIAL_LOGIN);

        if (bundle == null || bundle.isEmpty()) return null;

        return bundle.getString(SharedPreferenceType.SOCIAL_LOGIN.qualifier());
    }

    public static Bundle loadDynamicData(final Context context) {
        return loadBundle(context, SharedPreferenceType.DYNAMIC_DATA);
    }

    public static String loadTournamentInfoData(final Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.TOURNAMENT_INFO);

        if (bundle == null || bundle.isEmpty()) return null;

        return bundle.getString(SharedPreferenceType.TOURNAMENT_INFO.qualifier());
    }

    /**
     * Bundle.getLong gives 0 for a key never stored, so an unknown key and a stored 0 look the
     * same.
     */
    public static long loadCooldownData(final Context context, final String key) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.COOLDOWN);

        if (bundle == null || bundle.isEmpty()) return 0L;

        return bundle.getLong(key);
    }

    public static String loadApplicationLaunchActivityData(final Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION);

        if (bundle == null || bundle.isEmpty()) return null;

        return bundle.getString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY);
    }

    public static int loadApplicationIconData(final Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION);

        if (bundle == null || bundle.isEmpty()) return 0;

        return bundle.getInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON);
    }

    /**
     * False only when the file cannot be read. An absent flag counts as a first run, so this stays
     * true until storeApplicationData has run twice.
     */
    public static boolean loadApplicationFirstRun(final Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.APPLICATION);

        if (bundle == null) return false;

        return bundle.getBoolean(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN, true);
    }

    public static Bundle loadLastMatchResultData(final Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.LAST_MATCH_RESULT);

        if (bundle == null) return null;

        // The switch uses the type's current version, so the fix-up runs on every load while
        // LAST_MATCH_RESULT is version 1.
        int version = SharedPreferenceType.LAST_MATCH_RESULT.version();

        switch (version) {
            case 1:
                // IF SCORE IS STORED AS AN INT, CONVERT TO LONG
                long longScore = bundle.getLong(PropellerSDKParam.SCORE.value());

                // getLong gives 0 both for a missing score and for one held as an int, so the int
                // read tells them apart. An int 42 becomes the long 42, while a real 0 is left
                // alone.
                if (longScore == 0L) {
                    int intScore = bundle.getInt(PropellerSDKParam.SCORE.value());

                    if (intScore != 0) {
                        bundle.remove(PropellerSDKParam.SCORE.value());
                        bundle.putLong(PropellerSDKParam.SCORE.value(), intScore);
                    }
                }
                break;

            default:
                break;
        }

        return bundle;
    }

    public static Bundle loadCachedImageData(final Context context) {
        return loadBundle(context, SharedPreferenceType.CACHED_IMAGE);
    }

    public static List<Object> loadCachedAnalyticsEvents(final Context context) {
        return loadList(context, SharedPreferenceType.ANALYTICS_EVENTS);
    }

    /**
     * Gives 0 both when nothing is stored and when the mask is 0; hasEnabledNotificationsMask
     * tells these apart.
     */
    public static int loadEnabledNotificationsMask(final Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK);

        if (bundle == null) return 0;

        return bundle.getInt(SHARED_PREFERENCES_KEY_DATA);
    }

    public static boolean storeUserDetails(final Context context, final Bundle data) {
        return storeBundle(context, SharedPreferenceType.USER_DETAILS, data);
    }

    /**
     * Passing null removes the stored string on commit, since storeBundle drops null values.
     */
    public static boolean storeSocialLoginData(final Context context, final String data) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.SOCIAL_LOGIN);

        if (bundle == null) return false;

        bundle.putString(SharedPreferenceType.SOCIAL_LOGIN.qualifier(), data);

        return storeBundle(context, SharedPreferenceType.SOCIAL_LOGIN, bundle);
    }

    public static boolean storeDynamicData(final Context context, final Bundle data) {
        return storeBundle(context, SharedPreferenceType.DYNAMIC_DATA, data);
    }

    public static boolean storeTournamentInfoData(final Context context, final String data) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.TOURNAMENT_INFO);

        if (bundle == null) return false;

        bundle.putString(SharedPreferenceType.TOURNAMENT_INFO.qualifier(), data);

        return storeBundle(context, SharedPreferenceType.TOURNAMENT_INFO, bundle);
    }

    /**
     * data is unboxed by putLong, so a null value throws NullPointerException. All cooldown keys
     * share one file.
     */
    public static boolean storeCooldownData(final Context context,
                                            final String key, final Long data) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.COOLDOWN);

        if (bundle == null) return false;

        bundle.putLong(key, data);

        return storeBundle(context, SharedPreferenceType.COOLDOWN, bundle);
    }

    public static boolean storeApplicationData(final Activity activity) {
        Bundle bundle = loadBundle(activity, SharedPreferenceType.APPLICATION);

        if (bundle == null) return false;

        bundle.putString(SHARED_PREFERENCES_KEY_APPLICATION_LAUNCH_ACTIVITY,
                activity.getClass().getName());

        bundle.putInt(SHARED_PREFERENCES_KEY_APPLICATION_ICON,
                PropellerSDKUtil.getApplicationIconResId(activity));

        // Written true when no flag existed yet and false on every later call: the first store
        // saves true, the second and later ones save false.
        bundle.putBoolean(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN,
                !bundle.containsKey(SHARED_PREFERENCES_KEY_APPLICATION_FIRST_RUN));

        return storeBundle(activity, SharedPreferenceType.APPLICATION, bundle);
    }

    /**
     * LAST_MATCH_RESULT is the only version 1 type, so this writes the whole Bundle as JSON. The
     * first store over a flat file clears it.
     */
    public static boolean storeLastMatchResultData(final Context context, final Bundle data) {
        return storeBundle(context, SharedPreferenceType.LAST_MATCH_RESULT, data);
    }

    public static boolean storeCachedImageData(final Context context, final Bundle data) {
        return storeBundle(context, SharedPreferenceType.CACHED_IMAGE, data);
    }

    public static boolean storeCachedAnalyticsEvents(final Context context, final List<Object> data) {
        return storeList(context, SharedPreferenceType.ANALYTICS_EVENTS, data);
    }

    public static boolean storeEnabledNotificationsMask(final Context context, final int mask) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK);

        if (bundle == null) return false;

        bundle.putInt(SHARED_PREFERENCES_KEY_DATA, mask);

        return storeBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK, bundle);
    }

    /**
     * True once any mask has been stored, even 0.
     */
    public static boolean hasEnabledNotificationsMask(final Context context) {
        Bundle bundle = loadBundle(context, SharedPreferenceType.ENABLED_NOTIFICATIONS_MASK);

        if (bundle == null) return false;

        return bundle.containsKey(SHARED_PREFERENCES_KEY_DATA);
    }

}
