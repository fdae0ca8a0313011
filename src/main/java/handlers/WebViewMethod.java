/*
 * Turns a page call into an action on the page's WebView. Where the index needs an argument, it is
 * read from the JSON first, on the calling thread. run then switches on the index on the UI thread
 * and answers the callback. The queries (can go back, can go forward, text zoom) send their result
 * as the answer's value.
 */
package handlers;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebView API's methods by index, each run on the UI thread on the page's own WebView: 0
 * goBack, 1 goForward, 2 reload, 3 loadUrl {url}, 4 canGoBack, 5 canGoForward, 6 clearCache
 * {includeDiskFiles}, 7 getTextZoom, 8 setTextZoom {textZoom}. A missing or mistyped argument
 * answers error 1; once the bridge is gone nothing answers.
 */
public final class WebViewMethod implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final WebView webView;
    /**
     * Fixed at construction, so one instance serves one method.
     */
    public final int index;

    public WebViewMethod(final WebView webView, final int index) {
        this.webView = webView;
        this.index = index;
    }

    @Override
    public final void invoke(final String callbackId) {
        this.webView.runOnUiThread(() -> this.run(callbackId, null));
    }

    @Override
    public final void invoke(final String callbackId, final JSONObject args) {
        // Arguments are read before moving to the UI thread, so a bad argument is answered with
        // error 1 without touching the view.
        final Object argument;
        try {
            if (this.index == 3) {
                argument = JSONUtilities.getString("url", args).get();
            } else if (this.index == 6) {
                argument = JSONUtilities.getBoolean("includeDiskFiles", args).get();
            } else {
                argument = JSONUtilities.getInteger("textZoom", args).get();
            }
        } catch (JSONException | NoSuchElementException e) {
            this.webView.reportError(1, callbackId);
            return;
        }
        this.webView.runOnUiThread(() -> this.run(callbackId, argument));
    }

    private void run(final String callbackId, final Object argument) {
        final android.webkit.WebView view = this.webView.getWebView();
        if (view == null) {
            return;
        }
        // Cases 4, 5 and 7 answer with a value and return. The others fall through to the plain
        // answer after the switch.
        switch (this.index) {
            case 0:
                view.goBack();
                break;
            case 1:
                view.goForward();
                break;
            case 2:
                view.reload();
                break;
            case 3:
                view.loadUrl((String) argument);
                break;
            case 4:
                this.webView.callJavaScript(callbackId, view.canGoBack());
                return;
            case 5:
                this.webView.callJavaScript(callbackId, view.canGoForward());
                return;
            case 6:
                view.clearCache((Boolean) argument);
                break;
            case 7:
                this.webView.callJavaScript(callbackId, view.getSettings().getTextZoom());
                return;
            // Reached for index 8; the Integer cast takes the value read in invoke.
            default:
                view.getSettings().setTextZoom((Integer) argument);
                break;
        }
        this.webView.callJavaScript(callbackId);
    }
}
