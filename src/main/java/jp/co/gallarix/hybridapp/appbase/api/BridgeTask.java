/*
 * Runnable carrying one of two UI jobs picked by kind. Kind 0 evaluates a script in the bridge's
 * WebView, and any other kind starts an activity through an executor's bridge. The fields are
 * typed Object and cast in run, so a mismatch between kind and argument types shows up there as
 * ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import common.ResultCallbackWrapper;

import android.content.Intent;
import android.webkit.ValueCallback;

public final class BridgeTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;
    public final Object callback;

    /**
     * @param target   kind 0 では ApiBridge、それ以外では ApiExecutor
     * @param arg      kind 0 では JavaScript、それ以外では Intent
     * @param callback kind 0 では ValueCallback、それ以外では ApiExecutor.ActivityResultCallback
     * @param kind     0 で JavaScript を評価し、それ以外で Activity を開始する
     */
    public BridgeTask(final Object target, final Object arg, final Object callback, final int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final ApiBridge bridge = (ApiBridge) this.target;
                final String script = (String) this.arg;
                final ValueCallback callback = (ValueCallback) this.callback;
                // The script is dropped while the WebView is not ready, and the ValueCallback is
                // then never called.
                if (bridge.webViewReady) {
                    bridge.webView.evaluateJavascript(script, callback);
                }
                break;
            default:
                final ApiExecutor executor = (ApiExecutor) this.target;
                final Intent intent = (Intent) this.arg;
                final ApiExecutor.ActivityResultCallback activityCallback = (ApiExecutor.ActivityResultCallback) this.callback;
                // The executor must already be attached. If its bridge has been collected, no
                // activity starts and onComplete is not called.
                final ApiBridge executorBridge = (ApiBridge) executor.bridgeRef.get();
                if (executorBridge != null) {
                    executorBridge.startActivityForResult(intent, new ResultCallbackWrapper(23, activityCallback));
                    // Runs right after the activity is started, not when its result comes back.
                    activityCallback.onComplete();
                }
                break;
        }
    }
}
