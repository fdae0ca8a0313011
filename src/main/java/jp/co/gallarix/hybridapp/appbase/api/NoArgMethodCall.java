package jp.co.gallarix.hybridapp.appbase.api;

import java.util.concurrent.Callable;

/**
 * Runs a no-argument method with its callback name. Like MethodCall it always returns true.
 */
public final class NoArgMethodCall implements Callable {
    public final ApiExecutor.MethodSpec spec;
    public final String methodName;

    public NoArgMethodCall(final ApiExecutor.MethodSpec methodSpec, final String methodName) {
        this.spec = methodSpec;
        this.methodName = methodName;
    }

    @Override
    public final Object call() {
        this.spec.noArgMethod.invoke(this.methodName);
        return true;
    }
}
