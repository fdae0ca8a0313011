/*
 * Starts an activity for the given intent from the executor's context and answers the page's
 * callback. The success answer is sent only after startActivity returns, and error 1000 is sent
 * when no activity matches.
 */
package common;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Starts an intent from the executor's activity and answers, or answers 1000 when no activity
 * handles it.
 */
public final class IntentDispatcher implements Runnable {
    public final ApiExecutor executor;
    public final Intent intent;
    public final String callbackId;

    public IntentDispatcher(final ApiExecutor executor, final Intent intent, final String callbackId, final int kind) {
        this.executor = executor;
        this.intent = intent;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        try {
            // If startActivity throws, the success answer on the next line is skipped, so a
            // callback never gets both answers.
            this.executor.context.startActivity(this.intent);
            this.executor.callJavaScript(this.callbackId);
        } catch (ActivityNotFoundException e) {
            this.executor.reportError(1000, this.callbackId);
        }
    }
}
