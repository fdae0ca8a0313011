/*
 * Connects a WebView page to the native API objects. The constructor exposes this object to
 * JavaScript and installs PageClient, and each finished load runs registerFunctions, which binds
 * fresh global function names for that load. Calls arrive on postMessage and are queued while
 * functionsRegistered is false; otherwise they go to dispatch, which asks ApiManager for the
 * executor of the current function set and may request permissions first. Permission and activity
 * results come back through onRequestPermissionsResult and onActivityResult, which look up the
 * callback stored in requests under its request code.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import common.ResultCallbackWrapper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins one activity's WebView to the native APIs. The page posts each call as JSON to the
 * interface object named INTERFACE_NAME; answers, events and errors go back through the functions
 * that each page load registers under a fresh function-set name.
 */
public final class ApiBridge {
    /**
     * A result handed back later.
     */
    public interface CallbackResult<T> {
    }

    /**
     * The page functions of one function set: answers go to callName, events to loadName and
     * errors to errorName; replyName posts a call from the page.
     */
    public static final class FunctionNames {
        public final String callName;
        public final String replyName;
        public final String loadName;
        public final String errorName;

        public FunctionNames(final String callName, final String replyName, final String loadName, final String errorName) {
            this.callName = callName;
            this.replyName = replyName;
            this.loadName = loadName;
            this.errorName = errorName;
        }
    }

    public static final String INTERFACE_NAME = "hybridappBridge";
    /**
     * The request code under which a method's permissions are requested before it runs.
     */
    public static final int PERMISSION_REQUEST_CODE = 25;

    public final BaseActivity activity;
    public final WebView webView;
    public final String pageId = UUID.randomUUID().toString();
    // 関数セット名 -> FunctionNames
    public final Map functionNames = Collections.synchronizedMap(new HashMap<>());
    // 関数セット名 -> pageId
    public final Map functionSetPages = new HashMap<>();
    /**
     * Holds one callback per request code, so storing a second callback under the same code
     * replaces the first. Every permission request uses PERMISSION_REQUEST_CODE.
     */
    public final Map<Integer, ResultCallbackWrapper> requests = new HashMap<>();
    public volatile String functionSetName;
    public volatile boolean webViewReady;
    /**
     * Guarded by this object's monitor. postMessage decides under the same lock whether to queue a
     * call or dispatch it.
     */
    public boolean functionsRegistered;
    public boolean hasPending;
    public Object pendingData;

    public ApiBridge(final BaseActivity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // JavaScript must be enabled for both the page's calls and the registration script to run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Only methods annotated with JavascriptInterface, here postMessage, can be reached from
        // the page under this name.
        webView.addJavascriptInterface(this, INTERFACE_NAME);
        webView.setWebViewClient(new PageClient(this));
    }

    /**
     * Keeps calls back while a page loads and registers the functions once it has finished.
     */
    public static final class PageClient extends WebViewClient {
        public final ApiBridge bridge;

        public PageClient(final ApiBridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // A new load clears both flags, so calls posted by the new page are queued until its
            // functions are registered again.
            this.bridge.webViewReady = false;
            this.bridge.setFunctionsRegistered(false);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            this.bridge.webViewReady = true;
            this.bridge.registerFunctions(url);
        }
    }

    /**
     * Evaluates the script that binds this load's function names to the page's window.hybridapp
     * (answer, event, error) and yields true; a page without it yields false and registers nothing.
     */
    public final void registerFunctions(final String url) {
        // Removing the dashes leaves a set name of 32 hex digits, and each load gets names that no
        // earlier load used.
        final String setName = UUID.randomUUID().toString().replace("-", "");
        final String callName = "__hybridapp_call_" + setName;
        final String replyName = "__hybridapp_reply_" + setName;
        final String loadName = "__hybridapp_load_" + setName;
        final String errorName = "__hybridapp_error_" + setName;
        // Format indices: 1 is the set name, 2 to 5 are the call, reply, load and error names, and
        // 6 is the interface name. The reply function forwards its argument to postMessage.
        final String source = String.format("(function(){var h=window.hybridapp;if(!h){return false;}"
                + "window['%2$s']=h.answer;window['%3$s']=function(m){%6$s.postMessage(m);};"
                + "window['%4$s']=h.event;window['%5$s']=h.error;h.functionSetName='%1$s';return true;})()",
                setName, callName, replyName, loadName, errorName, INTERFACE_NAME);
        // A null URL is parsed as empty, which gives a null scheme and port -1 instead of failing.
        final Uri uri = Uri.parse(url == null ? "" : url);
        this.evaluateJavascript(source, new FunctionRegistrationCallback(this, source, callName, replyName, loadName, errorName, setName, uri.getScheme(), uri.getPort()));
    }

    /**
     * Synchronized on this, so it cannot interleave with the queue-or-dispatch check in
     * postMessage.
     */
    public final synchronized void setFunctionsRegistered(final boolean registered) {
        this.functionsRegistered = registered;
    }

    /**
     * Takes one call from the page: {"api", "object", "params", "method", "args", "callback"}.
     * Until the page's functions are registered the call is kept and dispatched afterwards.
     */
    @JavascriptInterface
    public void postMessage(final String message) {
        final JSONObject call;
        try {
            // Called on the WebView's JavaScript bridge thread, not the UI thread. A message that
            // is not a JSON object is dropped without an answer.
            call = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        synchronized (this) {
            if (!this.functionsRegistered) {
                // The queue array is created for the first held call and reused for later ones, so
                // their order is kept.
                if (!this.hasPending) {
                    this.pendingData = new JSONArray();
                    this.hasPending = true;
                }
                ((JSONArray) this.pendingData).put(call);
                return;
            }
        }
        // Only the check runs under the lock; dispatch happens after the lock is released.
        this.dispatch(call);
    }

    public final void dispatchPending(final Object pendingData) {
        final JSONArray calls = (JSONArray) pendingData;
        for (int i = 0; i < calls.length(); i++) {
            this.dispatch(calls.optJSONObject(i));
        }
    }

    /**
     * Runs the call on its API object in the current function set. A method registered with
     * permissions has any that are missing requested first, and runs once the answer arrives.
     */
    public final void dispatch(final JSONObject call) {
        // Missing keys read as empty strings from optString and as null from opt and optJSONArray,
        // so a missing args or params is passed on as null.
        final String callbackName = call.optString("callback");
        final String methodName = call.optString("method");
        final Object args = call.opt("args");
        final ApiExecutor executor = ApiManager.getInstance().getOrCreateExecutor(this.activity, this, this.functionSetName,
                call.optString("api"), call.optString("object"), call.optJSONArray("params"));
        if (executor == null) {
            // When there is no executor, the call ends here and no answer or error is sent to the
            // page.
            return;
        }
        final String[] permissions = executor.getPermissions(methodName);
        if (permissions != null && !this.hasPermissions(permissions)) {
            // The permission result is not inspected here; invokeMethod runs with the original
            // args once any answer arrives.
            final ApiExecutor.RequestPermissionResultCallback callback = result -> executor.invokeMethod(args, methodName, callbackName);
            this.requestPermissions(permissions, new ResultCallbackWrapper(PERMISSION_REQUEST_CODE, callback));
            return;
        }
        executor.invokeMethod(args, methodName, callbackName);
    }

    public final void evaluateJavascript(final String script, final ValueCallback callback) {
        // WebView methods must be called on its UI thread, so the script is posted there through
        // BridgeTask.
        this.activity.runOnUiThread(new BridgeTask(this, script, callback, 0));
    }

    /**
     * Calls the page's error function with {code, message}, or with null when there is no error.
     */
    public final void sendError(final ApiExecutor executor, final String callbackName, final ApiError apiError) {
        // The volatile field is read once, so the lookup and the script both use the same set
        // name.
        final String functionSetName = this.functionSetName;
        final FunctionNames names = (functionSetName != null) ? (FunctionNames) this.functionNames.get(functionSetName) : null;
        if (names == null) {
            return;
        }
        String error = "null";
        if (apiError != null) {
            final Map<String, Object> map = new LinkedHashMap<>();
            map.put("code", apiError.code);
            map.put("message", apiError.message);
            // For example, code 4 with message "x" gives {"code":4,"message":"x"}.
            error = JSONUtilities.toJSONString(map);
        }
        // The window guard makes the call do nothing when the page has not defined the error
        // function.
        this.evaluateJavascript(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s', %5$s);",
                names.errorName, functionSetName, executor.objectName, callbackName, error), null);
    }

    public final boolean hasPermissions(final String[] permissions) {
        // An empty array passes; the first permission not granted ends the check with false.
        for (final String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public final void requestPermissions(final String[] permissions, final ResultCallbackWrapper callback) {
        synchronized (this.requests) {
            // The callback is stored before the request starts, so the result cannot arrive to
            // find nothing registered.
            this.requests.put(callback.requestCode, callback);
        }
        ActivityCompat.requestPermissions(this.activity, permissions, callback.requestCode);
    }

    public final void startActivityForResult(final Intent intent, final ResultCallbackWrapper callback) {
        synchronized (this.requests) {
            this.requests.put(callback.requestCode, callback);
        }
        this.activity.startActivityForResult(intent, callback.requestCode);
    }

    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        final ResultCallbackWrapper callback;
        synchronized (this.requests) {
            // remove makes each callback run at most once, and an unknown request code is ignored.
            callback = this.requests.remove(requestCode);
        }
        if (callback != null) {
            callback.onActivityResult(resultCode, data);
        }
    }

    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        final ResultCallbackWrapper callback;
        synchronized (this.requests) {
            callback = this.requests.remove(requestCode);
        }
        if (callback != null) {
            callback.onRequestPermissionsResult(permissions, grantResults);
        }
    }

    /**
     * Drops every function set of this page: each API object's onDestroy runs and its pool shuts
     * down.
     */
    public final void destroy() {
        this.webViewReady = false;
        final List<String> sets;
        synchronized (this.functionSetPages) {
            // The keys are copied and the map cleared under the lock; removeExecutors then runs
            // for each set without holding it.
            sets = new ArrayList<>(this.functionSetPages.keySet());
            this.functionSetPages.clear();
        }
        for (final String set : sets) {
            ApiManager.getInstance().removeExecutors(set);
        }
    }
}
