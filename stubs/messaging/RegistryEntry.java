// Stand-in for Firebase Cloud Messaging's internal notification-parameters reader: the notification keys ("gcm.n.*") of a message bundle.
package messaging;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

public final class RegistryEntry {
    private static final String PREFIX = "gcm.n.";

    private final Bundle bundle;

    public RegistryEntry(final Bundle bundle) {
        this.bundle = bundle;
    }

    /** True when the bundle carries any notification key. */
    public static boolean isNotification(final Bundle bundle) {
        // Any gcm.n. key counts here, whereas FCM requires the flag gcm.n.e to be "1".
        for (String key : bundle.keySet()) {
            if (key.startsWith(PREFIX)) {
                return true;
            }
        }
        return false;
    }

    public String getString(final String name) {
        // Only the gcm.n. prefix is read; FCM also falls back to the older gcm.notification.
        // prefix.
        final Object value = this.bundle.get(PREFIX + name);
        return (value != null) ? String.valueOf(value) : null;
    }

    /** "1" or "true" is true. */
    public boolean getBoolean(final String name) {
        final String value = getString(name);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public Integer getInteger(final String name) {
        try {
            return (getString(name) != null) ? Integer.valueOf(getString(name)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Long getLong(final String name) {
        try {
            return (getString(name) != null) ? Long.valueOf(getString(name)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A JSON array of values, as strings; null when absent or not an array. */
    public String[] getStrings(final String name) {
        final String value = getString(name);
        if (value == null) {
            return null;
        }
        try {
            final JSONArray array = new JSONArray(value);
            final String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.optString(i);
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
}
