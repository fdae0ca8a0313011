/*
 * Executor built only through the base constructor, registering no methods of its own.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

/**
 * Stands for an API name that has no spec. It has no methods, so every call answers error 4.
 */
public final class DisabledApi extends ApiExecutor {
    public DisabledApi(final Context context) {
        super(context);
    }
}
