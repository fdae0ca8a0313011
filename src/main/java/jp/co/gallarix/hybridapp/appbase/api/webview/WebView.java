/*
 * Exposes web view navigation, URL loading, cache clearing and text-zoom operations to the
 * inherited ApiExecutor dispatch by registering each one under a name when the executor is
 * constructed.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import handlers.WebViewMethod;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class WebView extends ApiExecutor {
    public WebView(Context context) {
        super(context);

        // Each name gets its own WebViewMethod that holds this executor and a distinct index from
        // 0 to 8. loadUrl, clearCache and setTextZoom use the object-args registration, and the
        // other six names use the no-arg form.
        registerNoArgMethod("goBack", new WebViewMethod(this, 0));
        registerNoArgMethod("goForward", new WebViewMethod(this, 1));
        registerNoArgMethod("reload", new WebViewMethod(this, 2));
        registerObjectArgsMethod("loadUrl", new WebViewMethod(this, 3));
        registerNoArgMethod("canGoBack", new WebViewMethod(this, 4));
        registerNoArgMethod("canGoForward", new WebViewMethod(this, 5));
        registerObjectArgsMethod("clearCache", new WebViewMethod(this, 6));
        registerNoArgMethod("getTextZoom", new WebViewMethod(this, 7));
        registerObjectArgsMethod("setTextZoom", new WebViewMethod(this, 8));
    }
}
