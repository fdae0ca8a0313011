/*
 * Declares the single-method callback types through which asynchronous SDK results come back, plus
 * a small holder for the error of a synchronous call.
 */
package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

/**
 * The callback shapes the SDK hands its asynchronous results through.
 */
public final class AICallbacks {
    private AICallbacks() {
    }

    public interface Callable {
        void call();
    }

    /**
     * Receives only an Error; which value marks success depends on the caller that invokes it.
     */
    public interface WithError {
        void call(Error error);
    }

    public interface WithString {
        void call(String value);
    }

    public interface WithStringError {
        void call(String value, Error error);
    }

    public interface WithBoolean {
        void call(boolean value);
    }

    public interface WithHashMapError {
        void call(HashMap json, Error error);
    }

    public interface WithAPIResponse {
        void call(AIAPIResponse response);
    }

    /**
     * Carries the error of a synchronous call back to its caller.
     */
    public static class ResultContainer {
        /**
         * Starts as null, so a container nobody called setError on carries no error.
         */
        Error error = null;

        /**
         * Returns this, so a container can be created and filled in one expression.
         */
        public ResultContainer setError(final Error error) {
            this.error = error;
            return this;
        }
    }
}
