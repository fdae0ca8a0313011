/*
 * Carries the fields of a notification from a server JSON map to a Bundle, for the window or the
 * bar to show.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.os.Bundle;

import java.util.Map;

/**
 * A notification the server returned for a contact or a push: what the window or the bar shows.
 * Type 2 carries a URL that the window's detail button opens.
 */
public class AINotificationData {
    final String title;
    final String message;
    final int type;
    final String url;

    /**
     * Reads the server's notification object: title, message, type and url.
     */
    AINotificationData(final Map<String, ?> json) {
        // A missing key gets the default given here: empty text for the strings and 0 for type.
        this.title = AIUtils.getStringFromMap(json, "title", "");
        this.message = AIUtils.getStringFromMap(json, "message", "");
        this.type = AIUtils.getIntFromMap(json, "type", 0);
        this.url = AIUtils.getStringFromMap(json, "url", "");
    }

    /**
     * The extras that AINotificationWindow reads.
     */
    Bundle toBundle() {
        // Puts the same four keys that the constructor read, so the Bundle mirrors the parsed
        // object.
        Bundle extras = new Bundle();
        AIUtils.putToBundle(extras, "title", this.title);
        AIUtils.putToBundle(extras, "message", this.message);
        AIUtils.putToBundle(extras, "type", this.type);
        AIUtils.putToBundle(extras, "url", this.url);
        return extras;
    }
}
