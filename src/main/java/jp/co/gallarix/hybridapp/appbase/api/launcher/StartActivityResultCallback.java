/*
 * Turns the outcome of an activity started for a result into one JavaScript answer through the
 * launcher, keyed by the callback id given at construction; onComplete does nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;
import android.os.Bundle;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers startActivity with requestForResult: true and the result's uri and extras when the
 * activity returns a result, false when it is cancelled.
 */
class StartActivityResultCallback implements ApiExecutor.ActivityResultCallback {
    public final Launcher launcher;
    public final String callbackId;

    public StartActivityResultCallback(final Launcher launcher, final String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public final void onResult(final Intent result) {
        final JSONObject data = new JSONObject();
        try {
            // A null intent still answers true, with an empty object that has no uri or extras
            // key.
            if (result != null) {
                data.put("uri", result.getDataString());
                final Bundle extras = result.getExtras();
                final JSONObject values = new JSONObject();
                if (extras != null) {
                    for (final String key : extras.keySet()) {
                        // JSONObject.wrap turns bundle values into JSON values; a value it cannot
                        // convert comes back null, and put then leaves that key out.
                        values.put(key, JSONObject.wrap(extras.get(key)));
                    }
                }
                data.put("extras", values);
            }
        } catch (JSONException ignore) {
        }
        // If a put threw, the keys added before it are still sent.
        this.launcher.callJavaScript(this.callbackId, true, data);
    }

    @Override
    public final void onCancel() {
        this.launcher.callJavaScript(this.callbackId, false);
    }

    @Override
    public final void onComplete() {
    }
}
