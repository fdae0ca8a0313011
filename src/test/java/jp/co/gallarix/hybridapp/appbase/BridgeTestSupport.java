/*
 * Wraps one activity built by Robolectric and its shadow WebView so tests can act as the page.
 * finishLoading must run before calls are answered: it plays the page start and finish,
 * acknowledges the registration script and returns the set name. call posts a JSON message to the
 * bridge and returns the latest evaluated script, while script, answer and error build the exact
 * strings the bridge is expected to evaluate.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts an activity of the app as Android does, lets its page register and makes calls as the
 * page's hybridapp.call does. Use under RobolectricTestRunner.
 */
public final class BridgeTestSupport {
    public final BaseActivity activity;
    public final ShadowWebView webView;

    public BridgeTestSupport(final BaseActivity activity) {
        this.activity = activity;
        // The shadow records loaded URLs, evaluated scripts and their callbacks, and the
        // WebViewClient and JavaScript interfaces set on the view.
        this.webView = shadowOf(activity.webView);
    }

    public static BridgeTestSupport start() {
        // setup takes the activity through create, start and resume, so the page load has already
        // begun.
        return new BridgeTestSupport(Robolectric.buildActivity(BaseActivity.class).setup().get());
    }

    public static BridgeTestSupport start(final Class<? extends BaseActivity> activityClass, final Intent intent) {
        return new BridgeTestSupport(Robolectric.buildActivity(activityClass, intent).setup().get());
    }

    /**
     * Finishes the page load; the page answers the registration script with true. Returns the new
     * function-set name.
     */
    public String finishLoading() {
        final String url = this.webView.getLastLoadedUrl();
        this.webView.getWebViewClient().onPageStarted(this.activity.webView, url, null);
        this.webView.getWebViewClient().onPageFinished(this.activity.webView, url);
        // This callback belongs to the registration script evaluated during onPageFinished, so it
        // must follow the two client calls.
        this.webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        BridgeTestSupport.idle();
        return this.activity.bridge.functionSetName;
    }

    /**
     * Posts a call and returns the last script the WebView was asked to evaluate.
     */
    public String call(final String api, final String object, final String method, final JSONObject args, final String callback) {
        try {
            // putOpt skips a null args, so the message then has no args key, as for a no-arg call.
            this.activity.bridge.postMessage(new JSONObject().put("api", api).put("object", object)
                    .put("method", method).putOpt("args", args).put("callback", callback).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        BridgeTestSupport.idle();
        // When the call is not answered, this is whatever script came last, often the registration
        // script.
        return this.webView.getLastEvaluatedJavascript();
    }

    /**
     * The script that calls the page's function of this kind (call, load, error) for one answer;
     * values are appended as written, e.g. ", true".
     */
    public static String script(final String kind, final String set, final String object, final String callback, final String values) {
        final String name = "__hybridapp_" + kind + "_" + set;
        // For kind call, set S, object webview, callback cb1 and values ", 100" this gives
        // window['__hybridapp_call_S'] && window['__hybridapp_call_S']('S', 'webview', 'cb1',
        // 100); and the guard calls the function only if the page defined it.
        return "window['" + name + "'] && window['" + name + "']('" + set + "', '" + object + "', '" + callback + "'" + values + ");";
    }

    /**
     * The answer, and the error with no message, to a call on object "o" with callback "cb" in
     * the current function set.
     */
    public String answer(final String values) {
        return BridgeTestSupport.script("call", this.activity.bridge.functionSetName, "o", "cb", values);
    }

    public String error(final int code) {
        // The code is spliced into the same JSON the bridge sends, with message null.
        return BridgeTestSupport.script("error", this.activity.bridge.functionSetName, "o", "cb", ", {\"code\":" + code + ",\"message\":null}");
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, so answers posted there are evaluated before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
