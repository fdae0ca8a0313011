/*
 * Reads typed values out of org.json objects and writes values back as JSON text. Every getter
 * goes through read, which turns a missing key or JSON null into null and throws JSONException
 * when the value is not an instance of the requested type. The get and opt forms behave the same,
 * and the forms with a default only replace null with that default. getLong and getInteger add
 * integer and range checks, while toMap and toBundle walk a whole object.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed reads of the page's arguments. A key that is absent or null gives an empty ResultValue (or
 * the default where one is given); a value of the wrong type throws JSONException.
 */
public final class JSONUtilities {
    private JSONUtilities() {
    }

    /**
     * Writes a value as a JavaScript literal: strings quoted, maps and lists as JSON, null as null.
     */
    public static String stringify(final Object value) {
        // wrap turns a Map into a JSONObject and a collection or array into a JSONArray, so their
        // toString gives JSON text. A String is kept as it is and must be quoted here, because
        // String.valueOf would leave it bare.
        final Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof String) {
            return JSONObject.quote((String) wrapped);
        }
        return String.valueOf(wrapped == null ? JSONObject.NULL : wrapped);
    }

    public static String toJSONString(final Map map) {
        return new JSONObject(map).toString();
    }

    public static ResultValue<Object> getOptional(final String key, final JSONObject object) throws JSONException {
        // Object.class accepts any non-null value, so a present key never throws here. Strings,
        // numbers, booleans, JSONObject and JSONArray all come back unchanged.
        return ResultValue.of(JSONUtilities.read(key, object, Object.class));
    }

    public static ResultValue<String> getString(final String key, final JSONObject object) throws JSONException {
        return ResultValue.of((String) JSONUtilities.read(key, object, String.class));
    }

    /**
     * Despite the opt prefix, this throws like getString when the value is present but not a
     * string, for example a number such as 5.
     */
    public static ResultValue<String> optString(final String key, final JSONObject object) throws JSONException {
        return JSONUtilities.getString(key, object);
    }

    public static ResultValue<JSONObject> getJSONObject(final String key, final JSONObject object) throws JSONException {
        return ResultValue.of((JSONObject) JSONUtilities.read(key, object, JSONObject.class));
    }

    public static ResultValue<JSONObject> optJSONObject(final String key, final JSONObject object) throws JSONException {
        return JSONUtilities.getJSONObject(key, object);
    }

    public static ResultValue<Boolean> getBoolean(final String key, final JSONObject object) throws JSONException {
        return ResultValue.of((Boolean) JSONUtilities.read(key, object, Boolean.class));
    }

    public static ResultValue<Boolean> getBoolean(final JSONObject object, final String key, final Boolean defaultValue) throws JSONException {
        final Boolean value = JSONUtilities.getBoolean(key, object).orNull();
        // An explicit JSON null falls back to the default just as a missing key does. A
        // non-boolean value still throws before the default is considered.
        return ResultValue.of(value != null ? value : defaultValue);
    }

    public static ResultValue<Boolean> optBoolean(final JSONObject object, final String key, final boolean defaultValue) throws JSONException {
        return JSONUtilities.getBoolean(object, key, defaultValue);
    }

    public static ResultValue<Long> getLong(final String key, final JSONObject object) throws JSONException {
        final Number value = (Number) JSONUtilities.read(key, object, Number.class);
        // Rejects fractions: 2.5 has doubleValue 2.5 but longValue 2, so it throws. 3.0 passes and
        // comes back as 3.
        if (value != null && value.doubleValue() != value.longValue()) {
            throw new JSONException(key + " is not an integer");
        }
        return ResultValue.of(value != null ? value.longValue() : null);
    }

    public static ResultValue<Long> optLong(final JSONObject object, final String key, final long defaultValue) throws JSONException {
        final Long value = JSONUtilities.getLong(key, object).orNull();
        return ResultValue.of(value != null ? value : defaultValue);
    }

    public static ResultValue<Integer> getInteger(final String key, final JSONObject object) throws JSONException {
        final Long value = JSONUtilities.getLong(key, object).orNull();
        // The long is compared with its truncated int. 3000000000 becomes -1294967296 as an int,
        // so it throws; only values in the int range pass.
        if (value != null && value.intValue() != value) {
            throw new JSONException(key + " is out of range");
        }
        return ResultValue.of(value != null ? value.intValue() : null);
    }

    public static ResultValue<Integer> getInt(final String key, final JSONObject object) throws JSONException {
        return JSONUtilities.getInteger(key, object);
    }

    public static ResultValue<Integer> optInt(final JSONObject object, final String key, final int defaultValue) throws JSONException {
        // Both checks in getInteger run first, so a fraction or an out-of-range number throws
        // instead of yielding the default.
        final Integer value = JSONUtilities.getInteger(key, object).orNull();
        return ResultValue.of(value != null ? value : defaultValue);
    }

    public static ResultValue<Double> getDouble(final JSONObject object, final String key, final double defaultValue) throws JSONException {
        // Any Number is accepted, integers included, so 4 reads as 4.0; only a missing or null key
        // gives the default.
        final Number value = (Number) JSONUtilities.read(key, object, Number.class);
        return ResultValue.of(value != null ? value.doubleValue() : defaultValue);
    }

    /**
     * Converts an object to a map, its nested objects to maps, arrays to lists and null to null.
     */
    public static ResultValue<Map<String, Object>> toMap(final JSONObject object) throws JSONException {
        return ResultValue.of((Map<String, Object>) JSONUtilities.unwrap(object));
    }

    /**
     * Every value must be a string, as for request headers.
     */
    public static Bundle toBundle(final JSONObject object) throws JSONException {
        final Bundle bundle = new Bundle();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // read returns null for a JSON null, so such a key is stored with a null string rather
            // than skipped. A number or boolean value throws, and the partly filled bundle is
            // lost.
            bundle.putString(key, (String) JSONUtilities.read(key, object, String.class));
        }
        return bundle;
    }

    private static Object read(final String key, final JSONObject object, final Class type) throws JSONException {
        final Object value = object.opt(key);
        // opt gives null for a missing key and JSONObject.NULL for an explicit null; both count as
        // absent.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (!type.isInstance(value)) {
            throw new JSONException(key + " is not a " + type.getSimpleName());
        }
        return value;
    }

    private static Object unwrap(final Object value) throws JSONException {
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            // A HashMap is used, so the object's key order is not kept.
            final Map<String, Object> map = new HashMap<>();
            final Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                // The keys come from the object itself, so get cannot miss here; nested values
                // recurse to any depth.
                map.put(key, JSONUtilities.unwrap(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(JSONUtilities.unwrap(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through unchanged. Only the NULL marker becomes null,
        // inside arrays as well as objects.
        return value == JSONObject.NULL ? null : value;
    }
}
