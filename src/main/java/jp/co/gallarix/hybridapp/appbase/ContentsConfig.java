/*
 * Turns the contents config JSON into two id-keyed maps, one for channels and one for channel
 * groups. The getters look up one field of one entry and return null when it is absent. Importance
 * names are turned into the Importance enum, with DEFAULT as the fallback.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's bundled contents settings: the notification channels and channel groups, each keyed by
 * id. Read from the JSON object {"channels": {id: {"name", "description", "group",
 * "importance"}}, "channelGroups": {id: {"name", "description"}}}.
 */
public final class ContentsConfig {
    /**
     * Channel importance in the order of NotificationManager's levels.
     */
    public enum Importance {
        UNSPECIFIED, NONE, MIN, LOW, DEFAULT, HIGH, MAX
    }

    public final Map<String, JSONObject> channels = new HashMap<>();
    public final Map<String, JSONObject> channelGroups = new HashMap<>();

    public ContentsConfig(final JSONObject config) {
        // optJSONObject gives null when a section is missing or is not an object, and copy then
        // adds nothing.
        ContentsConfig.copy(config.optJSONObject("channels"), this.channels);
        ContentsConfig.copy(config.optJSONObject("channelGroups"), this.channelGroups);
    }

    /**
     * Entries whose value is not a JSON object are dropped, so every map value is an object.
     */
    private static void copy(final JSONObject from, final Map<String, JSONObject> to) {
        if (from == null) {
            return;
        }
        final Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject value = from.optJSONObject(key);
            if (value != null) {
                to.put(key, value);
            }
        }
    }

    private static String get(final Map<String, JSONObject> map, final String id, final String key) {
        final JSONObject entry = map.get(id);
        // Gives null for an unknown id, a missing key or a JSON null. Other values go through
        // optString, so a number such as 4 becomes "4".
        return (entry != null && !entry.isNull(key)) ? entry.optString(key) : null;
    }

    public String getChannelName(final String channelId) {
        return ContentsConfig.get(this.channels, channelId, "name");
    }

    public String getChannelDescription(final String channelId) {
        return ContentsConfig.get(this.channels, channelId, "description");
    }

    public String getChannelGroupId(final String channelId) {
        // The returned group id is the key to pass to getChannelGroupName and
        // getChannelGroupDescription.
        return ContentsConfig.get(this.channels, channelId, "group");
    }

    /**
     * An unknown channel or importance name gives DEFAULT.
     */
    public Importance getChannelImportance(final String channelId) {
        // Matching ignores case, so "high" gives HIGH. A null or unmatched value, such as "4" or
        // "urgent", matches no name and falls through to DEFAULT.
        final String importance = ContentsConfig.get(this.channels, channelId, "importance");
        for (final Importance value : Importance.values()) {
            if (value.name().equalsIgnoreCase(importance)) {
                return value;
            }
        }
        return Importance.DEFAULT;
    }

    public String getChannelGroupName(final String groupId) {
        return ContentsConfig.get(this.channelGroups, groupId, "name");
    }

    public String getChannelGroupDescription(final String groupId) {
        return ContentsConfig.get(this.channelGroups, groupId, "description");
    }
}
