/*
 * Carries the outcome of one server request: a result flag, the response text, an optional Error
 * and an optional parsed JSON object, with setters that can be chained.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * The outcome of one server request: result is true when the body was read.
 */
public class AIAPIResponse {
    public enum Format {
        Json,
        Plain
    }

    /**
     * The defaults describe a failed, empty response: result false, empty text, no error and no
     * JSON.
     */
    boolean result = false;
    String responseText = "";
    Error error = null;
    AIJSONObject jsonObject = null;

    public AIAPIResponse() {
    }

    public AIAPIResponse(final boolean result, final String responseText) {
        this.result = result;
        this.responseText = responseText;
    }

    public AIAPIResponse setError(final String message) {
        // Setting an error always clears result, even when the response text was read.
        this.result = false;
        this.error = new Error(message);
        return this;
    }

    public AIAPIResponse setJsonObject(final AIJSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    @Override
    public String toString() {
        return "{result=" + this.result + ",responseText=" + this.responseText + ",error=" + this.error + "}";
    }
}
