/*
 * Both ways the opened activity can end, a returned result or a cancellation, call the launcher's
 * JavaScript callback with the callback id alone, and onComplete adds nothing.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers openWebView when the WebViewActivity it opened closes, however it closes.
 */
class OpenWebViewResultCallback implements ApiExecutor.ActivityResultCallback {
    public final Launcher launcher;
    public final String callbackId;

    public OpenWebViewResultCallback(final Launcher launcher, final String callbackId) {
        this.launcher = launcher;
        this.callbackId = callbackId;
    }

    @Override
    public final void onResult(final Intent result) {
        // The result intent is not read, so the page learns only that the activity has gone.
        this.launcher.callJavaScript(this.callbackId);
    }

    @Override
    public final void onCancel() {
        this.launcher.callJavaScript(this.callbackId);
    }

    @Override
    public final void onComplete() {
    }
}
