/*
 * Static converters between org.json values and the Map, List and Bundle forms. toJSONObject and
 * toJSONArray walk downward through toJSONValue, which follows nesting of any of the three forms
 * and turns null into JSONObject.NULL. toMap and toList walk JSON back through fromJSONValue,
 * which turns JSONObject.NULL into null. toBundle instead keeps typed entries and drops nulls. The
 * two parse methods log a warning and return null instead of throwing.
 */
package org.welnofen.lib.propeller;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and the Map, List and Bundle forms the SDK stores and passes on.
 */
final class JSONHelper {

    private JSONHelper() {
        // Throwing here means even a reflective call cannot create an instance.
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * Returns null for null, empty or unparsable text.
     */
    public static JSONObject parseJSONObject(final String json) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the parser.
        if (TextUtils.isEmpty(json)) return null;
        try {
            return new JSONObject(json);
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to parse JSON object");
            return null;
        }
    }

    public static JSONArray parseJSONArray(final String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            return new JSONArray(json);
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to parse JSON array");
            return null;
        }
    }

    /**
     * Nested values go through toJSONValue, so a map holding a list of maps becomes an object
     * holding an array of objects.
     */
    public static JSONObject toJSONObject(final Map<String, Object> map) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            jsonObject.put(entry.getKey(), toJSONValue(entry.getValue()));
        }
        return jsonObject;
    }

    public static JSONObject toJSONObject(final Bundle bundle) throws JSONException {
        // The bundle first becomes a map through PropellerSDKUtil.toMap, then takes the map path.
        return toJSONObject(PropellerSDKUtil.toMap(bundle));
    }

    public static JSONArray toJSONArray(final List<Object> list) throws JSONException {
        final JSONArray jsonArray = new JSONArray();
        for (Object value : list) {
            jsonArray.put(toJSONValue(value));
        }
        return jsonArray;
    }

    @SuppressWarnings("unchecked")
    private static Object toJSONValue(final Object value) throws JSONException {
        // JSONObject.put with a plain null would remove the key, so null becomes JSONObject.NULL
        // to keep the entry.
        if (value == null) return JSONObject.NULL;
        if (value instanceof Bundle) return toJSONObject((Bundle) value);
        if (value instanceof Map) return toJSONObject((Map<String, Object>) value);
        if (value instanceof List) return toJSONArray((List<Object>) value);
        // Other values, such as strings, numbers and booleans, are passed on as they are; for a
        // NaN or infinite Double, put throws JSONException.
        return value;
    }

    /**
     * Nested objects and arrays become maps and lists too.
     */
    public static Map<String, Object> toMap(final JSONObject jsonObject) throws JSONException {
        // A HashMap, so the keys' order in the JSON is not kept.
        final Map<String, Object> map = new HashMap<String, Object>();
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            map.put(key, fromJSONValue(jsonObject.get(key), true));
        }
        return map;
    }

    /**
     * Numbers keep the type the parser gave them (Integer, Long or Double); nested objects become
     * bundles.
     */
    public static Bundle toBundle(final JSONObject jsonObject) throws JSONException {
        final Bundle bundle = new Bundle();
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                // An array is stored as a serializable ArrayList; nested objects inside it become
                // maps, not bundles.
                bundle.putSerializable(key, new ArrayList<Object>(toList((JSONArray) value, true)));
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value != JSONObject.NULL) {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    /**
     * @param recursive true to turn nested objects and arrays into maps and lists, false to keep
     *                  them as JSON
     */
    public static List<Object> toList(final JSONArray jsonArray, final boolean recursive) throws JSONException {
        final List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // For example, [1,{"a":null}] gives [1,{a=null}] when recursive, but [1, the
            // JSONObject itself] when not.
            list.add(fromJSONValue(jsonArray.get(i), recursive));
        }
        return list;
    }

    private static Object fromJSONValue(final Object value, final boolean recursive) throws JSONException {
        // JSONObject.NULL becomes null whether or not the conversion is recursive.
        if (value == JSONObject.NULL) return null;
        if (recursive && value instanceof JSONObject) return toMap((JSONObject) value);
        if (recursive && value instanceof JSONArray) return toList((JSONArray) value, true);
        return value;
    }
}
