/*
 * Reads or writes one string in a named SharedPreferences file for the JavaScript side, with mode
 * choosing the operation. The key, the database and, for writes, the value come from the JSON
 * arguments. If reading any of them throws JSONException or NoSuchElementException, error 1 is
 * reported and nothing is read or written.
 */
package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call names its SharedPreferences file through the database argument and opens it with
 * MODE_PRIVATE, so it is private to the app.
 */
public final class PreferencesMethod implements ApiExecutor.ObjectArgsMethod {
    public final Preferences preferences;
    public final int mode;

    public PreferencesMethod(Preferences preferences, int mode) {
        this.mode = mode;
        this.preferences = preferences;
    }

    // Mode 0 reads a string value; any other mode writes one.
    @Override
    public final void invoke(String callbackId, JSONObject args) {
        ApiExecutor apiExecutor = this.preferences;
        switch (this.mode) {
            case 0: {
                String key;
                String database;
                try {
                    // An empty Optional makes get() throw NoSuchElementException, which is caught
                    // below together with JSONException.
                    key = (String) JSONUtilities.getOptional("key", args).get();
                    database = (String) JSONUtilities.getOptional("database", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    apiExecutor.reportError(1, callbackId);
                    return;
                }
                // getString returns null for a key that was never stored, and that null is sent
                // back as the result.
                apiExecutor.callJavaScript(callbackId, apiExecutor.context.getSharedPreferences(database, Context.MODE_PRIVATE).getString(key, null));
                return;
            }
            default: {
                String key;
                String value;
                String database;
                try {
                    key = (String) JSONUtilities.getOptional("key", args).get();
                    // The value is stored with putString, so it is what mode 0 reads back through
                    // getString.
                    value = (String) JSONUtilities.getOptional("value", args).get();
                    database = (String) JSONUtilities.getOptional("database", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    apiExecutor.reportError(1, callbackId);
                    return;
                }
                SharedPreferences.Editor editor = apiExecutor.context.getSharedPreferences(database, Context.MODE_PRIVATE).edit();
                editor.putString(key, value);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so a read right after this sees the new value before the write
                // finishes.
                editor.apply();
                apiExecutor.callJavaScript(callbackId);
                return;
            }
        }
    }
}
