/*
 * Base for a native object whose methods a page's JavaScript can call through ApiBridge.
 * Subclasses register named methods into a synchronized map. invokeMethod then looks a method up
 * by name, picks the no-argument or object-argument entry from the argument's type, runs it on a
 * thread pool and waits for it, and sends an error through the bridge when nothing ran or the call
 * failed. Results go back to the page as script strings that call a page function named in the
 * bridge's current function set. attach must run before getWebView or checkPermissions, which
 * dereference bridgeRef without a null check.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.aibeacon.AIBeaconMethodHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiExecutor {
    public interface CallbackResult<T> extends ApiBridge.CallbackResult<T> {
    }

    public interface RequestPermissionResultCallback {
        void onResult(final Map result);
    }

    /**
     * BridgeTask calls onComplete right after handing the intent to the bridge's
     * startActivityForResult, before any result arrives. onResult and onCancel belong to the
     * wrapper given to that call.
     */
    public interface ActivityResultCallback {
        void onResult(final Intent result);

        void onCancel();

        void onComplete();
    }

    @FunctionalInterface
    public interface NoArgMethod {
        void invoke(final String callbackName);
    }

    @FunctionalInterface
    public interface ObjectArgsMethod {
        void invoke(final String callbackName, final JSONObject args);
    }

    public interface ArrayArgsMethod {
    }

    /**
     * The register methods below set at most one of the two method fields. permissions may be null
     * and is what getPermissions returns.
     */
    public static class MethodSpec {
        public final NoArgMethod noArgMethod;
        public final ObjectArgsMethod objectArgsMethod;
        public final String[] permissions;

        public MethodSpec(final NoArgMethod noArgMethod, final ObjectArgsMethod objectArgsMethod, final String[] permissions) {
            this.noArgMethod = noArgMethod;
            this.objectArgsMethod = objectArgsMethod;
            this.permissions = permissions;
        }
    }

    public final Context context;
    /**
     * Maps a method name to its MethodSpec. Registering a name that already exists replaces the
     * earlier entry, so each name has one spec whatever its kind.
     */
    public final Map methods = Collections.synchronizedMap(new HashMap<>());
    /**
     * Each invoked method runs on a thread from this cached pool while invokeMethod blocks on its
     * Future.
     */
    public final ExecutorService executor;
    /**
     * Held weakly so this executor does not keep the bridge alive. It stays null until attach.
     */
    public WeakReference bridgeRef;
    public String objectName;

    public ApiExecutor(final Context context) {
        this.context = context;
        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * After shutdown, submit throws RejectedExecutionException, which invokeMethod reports to the
     * page as code 7.
     */
    public void shutdown() {
        this.executor.shutdown();
    }

    public final void registerNoArgMethod(final String functionName, final NoArgMethod method) {
        synchronized (this.methods) {
            this.methods.put(functionName, new MethodSpec(method, null, null));
        }
    }

    public final void registerObjectArgsMethod(final String functionName, final ObjectArgsMethod method) {
        synchronized (this.methods) {
            this.methods.put(functionName, new MethodSpec(null, method, null));
        }
    }

    public final void registerPermittedMethod(final String functionName, final ObjectArgsMethod method, final String[] permissions) {
        synchronized (this.methods) {
            this.methods.put(functionName, new MethodSpec(null, method, permissions));
        }
    }

    /**
     * Stored under the fixed name "startAiBeaconMonitoring" as a no-argument method. It is only
     * invoked when the call's argument is neither a JSONObject nor a JSONArray.
     */
    public final void registerAiBeaconMonitoring(final AIBeaconMethodHandler method, final String[] permissions) {
        synchronized (this.methods) {
            this.methods.put("startAiBeaconMonitoring", new MethodSpec(method, null, permissions));
        }
    }

    /**
     * Builds a guarded call to the page's call function and evaluates it without waiting for a
     * result. For example, with callName "cb", set "s1", objectName "Cam" and stringArgument
     * "done" and no extra arguments, it builds window['cb'] && window['cb']('s1', 'Cam', 'done');
     * and each extra argument is appended after a comma as JSONUtilities.stringify renders it. The
     * guard makes the script do nothing when the page lacks the function.
     */
    public final void callJavaScript(final String stringArgument, final Object... endFunctionArgs) {
        if (this.bridgeRef == null) {
            return;
        }
        final ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        // Returns silently when the bridge has been collected or no function set is current yet.
        if (!((bridge != null) && (bridge.functionSetName != null))) {
            return;
        }

        final ApiBridge.FunctionNames functionNames = (ApiBridge.FunctionNames) bridge.functionNames.get(bridge.functionSetName);
        if (functionNames == null) {
            return;
        }

        StringBuilder function = new StringBuilder(String.format(
                "window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'", functionNames.callName, bridge.functionSetName, this.objectName, stringArgument));

        for (final Object argument : endFunctionArgs) {
            function.append(", ").append(JSONUtilities.stringify(argument));
        }
        function.append(");");

        bridge.evaluateJavascript(function.toString(), null);
    }

    /**
     * Same as callJavaScript, but it targets the set's loadName and passes a new
     * JavaScriptResultCallback, which receives the value the script evaluates to.
     */
    public final void callJavaScriptWithResult(final String stringArgument, final Object... endFunctionArgs) {
        if (this.bridgeRef == null) {
            return;
        }
        final ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        if (!((bridge != null) && (bridge.functionSetName != null))) {
            return;
        }

        final ApiBridge.FunctionNames functionNames = (ApiBridge.FunctionNames) bridge.functionNames.get(bridge.functionSetName);
        if (functionNames == null) {
            return;
        }

        StringBuilder function = new StringBuilder(String.format("window['%1$s'] && window['%1$s']('%2$s', '%3$s', '%4$s'",
                functionNames.loadName, bridge.functionSetName, this.objectName, stringArgument));

        for (final Object argument : endFunctionArgs) {
            function.append(", ").append(JSONUtilities.stringify(argument));
        }
        function.append(");");

        bridge.evaluateJavascript(function.toString(), new JavaScriptResultCallback());
    }

    /**
     * Returns null once the bridge has been collected.
     */
    public final WebView getWebView() {
        final ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        return (bridge != null) ? (bridge.webView) : null;
    }

    /**
     * context must be an Activity, or the cast throws ClassCastException.
     */
    public final void runOnUiThread(final Runnable runnable) {
        ((Activity) this.context).runOnUiThread(runnable);
    }

    /**
     * Sends only a code, with no message, to the JavaScript callback named by callbackName.
     */
    public final void reportError(final int errorCode, final String callbackName) {
        this.invokeCallback(callbackName, new ApiError(errorCode, null));
    }

    /**
     * Despite its name, this sends apiError through bridge.sendError. It does nothing when not
     * attached or once the bridge is gone.
     */
    public final void invokeCallback(final String callbackName, final ApiError apiError) {
        if (!(this.bridgeRef != null)) {
            return;
        }

        final ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        if (!(bridge != null)) {
            return;
        }

        bridge.sendError(this, callbackName, apiError);
    }

    /**
     * Blocks the calling thread until the chosen method returns, because the pool's Future is
     * awaited.
     */
    public final void invokeMethod(final Object args, final String methodName, String callbackName) {
        Callable callable = null;

        final MethodSpec methodSpec = (MethodSpec) this.methods.get(methodName);
        if (methodSpec != null) {
            // A JSONObject selects the object-argument method and a JSONArray selects nothing. Any
            // other value, including null, selects the no-argument method. A method registered
            // only as the other kind leaves callable null.
            if (args instanceof JSONObject) {
                if (methodSpec.objectArgsMethod != null) {
                    callable = new MethodCall(methodSpec, callbackName, args);
                }
            } else if (args instanceof JSONArray) {
                // 配列引数のメソッドは呼び出さない
            } else {
                if (methodSpec.noArgMethod != null) {
                    callable = new NoArgMethodCall(methodSpec, callbackName);
                }
            }
        }

        String message = null;
        // Code 4 is sent when no callable was chosen, either because the name is unknown or
        // because no entry of the needed kind exists, and also when the callable returns false.
        // Code 7, with the exception text as its message, is sent when submitting or running
        // fails.
        int code = 4;
        if (callable != null) {
            try {
                // A true result means the method handled the call itself, so no error is sent.
                // MethodCall always returns true.
                if ((Boolean) this.executor.submit(callable).get()) {
                    return;
                }
            } catch (CancellationException | InterruptedException | ExecutionException | RejectedExecutionException e) {
                message = e.toString();
                code = 7;
            }
        }

        if (!(this.bridgeRef != null)) {
            return;
        }
        final ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        if (!(bridge != null)) {
            return;
        }
        bridge.sendError(this, callbackName, new ApiError(code, message));
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * ApiManager.removeExecutors calls this just before shutdown when this executor's function set
     * is dropped.
     */
    public void onDestroy() {
    }

    /**
     * objectName becomes the third argument in every script built by callJavaScript and
     * callJavaScriptWithResult.
     */
    public final void attach(final ApiBridge bridge, final String objectName) {
        this.bridgeRef = new WeakReference(bridge);
        this.objectName = objectName;
    }

    /**
     * Returns null both for an unknown name and for a method registered without permissions.
     */
    public final String[] getPermissions(final String methodName) {
        MethodSpec methodSpec = (MethodSpec) this.methods.get(methodName);
        if (methodSpec != null) {
            return methodSpec.permissions;
        }
        return null;
    }

    /**
     * Returns false once the bridge has been collected.
     */
    public final boolean checkPermissions(final String[] permissions) {
        final ApiBridge bridge = (ApiBridge) this.bridgeRef.get();
        return (bridge != null) && bridge.hasPermissions(permissions);
    }

    /**
     * Returns true if any permission needs a rationale, and false for an empty array. context must
     * be an Activity.
     */
    public final boolean shouldShowRationale(final String[] permissions) {
        final Activity activity = (Activity) this.context;
        boolean shouldShowRationale = false;
        for (String permission : permissions) {
            shouldShowRationale |= (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
        }
        return shouldShowRationale;
    }

    /**
     * Checks whether the permission appears in this package's own list of requested permissions.
     * It returns false when package info cannot be found or the list is absent.
     */
    public final boolean hasRequestedPermission(final String permission) {
        try {
            final PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(
                    this.context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                final String[] requestedPermissions = packageInfo.requestedPermissions;
                if (requestedPermissions != null) {
                    for (final String requestedPermission : requestedPermissions) {
                        if (requestedPermission.equals(permission)) {
                            return true;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return false;
    }
}
