/*
 * API object that builds Intents from page arguments and starts or checks activities and URLs. The
 * constructor registers five object-argument methods, each a LauncherCommand with its own number.
 * createIntent turns one argument object into an Intent, or null.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts other activities for the page. Each method name is paired with one LauncherCommand
 * action.
 */
public final class Launcher extends ApiExecutor {
    public Launcher(final Context context) {
        super(context);
        registerObjectArgsMethod("startActivity", new LauncherCommand(this, 0));
        registerObjectArgsMethod("openWebView", new LauncherCommand(this, 1));
        registerObjectArgsMethod("canOpenUrl", new LauncherCommand(this, 2));
        registerObjectArgsMethod("openUrl", new LauncherCommand(this, 3));
        registerObjectArgsMethod("canStartActivity", new LauncherCommand(this, 4));
    }

    /**
     * Builds an Intent from the optional keys action, uri, type, package, className (in package,
     * or in this app without one), extras (an object) and flags (an int). A value of the wrong
     * type gives null.
     */
    public final Intent createIntent(final JSONObject args) {
        // Any JSONException makes the whole result null: a key of the wrong type, a non-string
        // extra, or a fractional or out-of-range flags value.
        try {
            final String action = JSONUtilities.optString("action", args).orNull();
            final String uri = JSONUtilities.optString("uri", args).orNull();
            final String type = JSONUtilities.optString("type", args).orNull();
            final String packageName = JSONUtilities.optString("package", args).orNull();
            final String className = JSONUtilities.optString("className", args).orNull();
            final JSONObject extras = JSONUtilities.optJSONObject("extras", args).orNull();
            final Intent intent = new Intent(action);
            // setDataAndType sets both values at once, because setData alone clears the type and
            // setType alone clears the data.
            intent.setDataAndType((uri != null) ? Uri.parse(uri) : null, type);
            if (className != null) {
                // className is paired with the given package, or with this app's package when none
                // is set. Without a className, the package only limits which app may handle the
                // intent.
                intent.setClassName((packageName != null) ? packageName : this.context.getPackageName(), className);
            } else {
                intent.setPackage(packageName);
            }
            if (extras != null) {
                intent.putExtras(JSONUtilities.toBundle(extras));
            }
            // optInt supplies 0 when flags is absent, so get never throws here, and adding 0
            // leaves the flags unchanged.
            intent.addFlags(JSONUtilities.optInt(args, "flags", 0).get());
            return intent;
        } catch (JSONException e) {
            return null;
        }
    }
}
