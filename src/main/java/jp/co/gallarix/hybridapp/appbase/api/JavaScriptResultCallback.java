/*
 * ValueCallback for evaluateJavascript that does nothing with the value the script returns.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.webkit.ValueCallback;

/**
 * Receives the value of an event script. The value is not used.
 */
public final class JavaScriptResultCallback implements ValueCallback {
    @Override
    public final void onReceiveValue(final Object value) {
    }
}
