/*
 * Immutable pair of a code and a message, which sendError turns into the page's error object.
 */
package jp.co.gallarix.hybridapp.appbase.api;

/**
 * An error answered to the page: a code and an optional message.
 */
public final class ApiError {
    public final int code;
    public final String message;

    public ApiError(final int code, final String message) {
        this.code = code;
        this.message = message;
    }
}
