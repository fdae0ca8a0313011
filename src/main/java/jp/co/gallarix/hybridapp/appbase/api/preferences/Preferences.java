/*
 * Registers getString and setString for the page, each backed by a PreferencesMethod that receives
 * this executor and an action number; both take an object argument.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import android.content.Context;

import app.preferences.PreferencesMethod;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * String values stored under a key in a SharedPreferences file that the page names.
 */
public final class Preferences extends ApiExecutor {
    public Preferences(final Context context) {
        super(context);
        registerObjectArgsMethod("getString", new PreferencesMethod(this, 0));
        registerObjectArgsMethod("setString", new PreferencesMethod(this, 1));
    }
}
