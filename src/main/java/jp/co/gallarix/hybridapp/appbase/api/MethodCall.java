package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Always returns true, so invokeMethod sends no error for it. An exception from the method reaches
 * invokeMethod as ExecutionException. callbackName holds the callback name that invokeMethod passes.
 */
public final class MethodCall implements Callable {
    public final ApiExecutor.MethodSpec spec;
    public final String callbackName;
    public final Object args;

    public MethodCall(final ApiExecutor.MethodSpec methodSpec, final String callbackName, final Object args) {
        this.spec = methodSpec;
        this.callbackName = callbackName;
        this.args = args;
    }

    @Override
    public final Object call() {
        this.spec.objectArgsMethod.invoke(this.callbackName, (JSONObject) this.args);
        return true;
    }
}
