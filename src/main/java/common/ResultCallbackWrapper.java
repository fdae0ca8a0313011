/*
 * Pairs a request code with the callback that waits on it, and turns the platform's result into
 * that callback's form. An activity result becomes onCancel or onResult, and a permission result
 * becomes a map.
 */
package common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Holds a request code and the callback that gets the answer to it: an
 * ApiExecutor.ActivityResultCallback for an activity result, or an
 * ApiExecutor.RequestPermissionResultCallback for a permission request.
 */
public final class ResultCallbackWrapper {
    public final int requestCode;
    /**
     * Typed as Object, and each handler casts it. Calling the handler that does not match the
     * stored callback throws ClassCastException.
     */
    public final Object callback;

    public ResultCallbackWrapper(final int requestCode, final Object callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /**
     * A cancelled activity calls onCancel; any other result code hands the data to onResult.
    */
    public final void onActivityResult(final int resultCode, final Intent data) {
        final ApiExecutor.ActivityResultCallback callback = (ApiExecutor.ActivityResultCallback) this.callback;
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            // Any code but RESULT_CANCELED reaches onResult, including RESULT_OK and custom codes,
            // and data may be null.
            callback.onResult(data);
        }
    }

    /**
     * Hands on a map of each permission to whether it was granted.
     */
    public final void onRequestPermissionsResult(final String[] permissions, final int[] grantResults) {
        final Map<String, Boolean> result = new HashMap<>();
        // Pairs entries by position, up to the shorter array. Three permissions with two results
        // give a two-entry map, and a repeated permission keeps its last result.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        ((ApiExecutor.RequestPermissionResultCallback) this.callback).onResult(result);
    }
}
