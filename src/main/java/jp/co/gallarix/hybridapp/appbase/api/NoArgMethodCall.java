/*
 * Adapts a stored no-argument method to Callable, handing it only the callback name.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

/**
 * Runs a no-argument method with its callback name. Like MethodCall it always returns true.
 */
public final class NoArgMethodCall implements Callable {
    public final ApiExecutor.MethodSpec spec;
    public final String callbackName;

    public NoArgMethodCall(final ApiExecutor.MethodSpec methodSpec, final String callbackName) {
        this.spec = methodSpec;
        this.callbackName = callbackName;
    }

    @Override
    public final Object call() {
        this.spec.noArgMethod.invoke(this.callbackName);
        // The returned true does not depend on what the method did; anything the method throws
        // propagates out of call.
        return true;
    }
}
