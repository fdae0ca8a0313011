/*
 * Wraps one parsed JSON reply and gives typed access to it when the reply is an object.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

/**
 * A parsed JSON reply: a map for an object, a list for an array.
 */
public class AIJSONObject {
    final Object value;

    public AIJSONObject(final Object value) {
        this.value = value;
    }

    /**
     * The object reply as a map; null when the reply was an array.
     */
    public HashMap<String, Object> toHashMap() {
        // Any value that is not a HashMap, including null, gives null.
        return this.value instanceof HashMap ? AIUtils.<HashMap<String, Object>>uncheckedCast(this.value) : null;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
