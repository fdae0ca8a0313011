/*
 * Serves the Application API's no-argument calls, chosen by the index fixed at construction. Index
 * 0 answers the page first and then finishes the activity on the UI thread. Every other index
 * opens this app's details screen in system settings through IntentDispatcher, which either
 * answers the callback or reports the failure.
 */
package commands;

import common.IntentDispatcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.application.Application;

/**
 * The Application API's no-argument methods by index: 0 finishes the page's activity, 1 opens the
 * app's details settings screen. Both need the API's context to be an Activity.
 */
public final class ApplicationCommand implements ApiExecutor.NoArgMethod {
    public final Application application;
    public final int index;

    public ApplicationCommand(final Application application, final int index) {
        this.application = application;
        this.index = index;
    }

    @Override
    public final void invoke(final String callbackId) {
        if (this.index == 0) {
            // The answer goes out before the activity, and with it the page, is finished.
            this.application.callJavaScript(callbackId);
            // runOnUiThread puts finish on the UI thread, whichever thread invoke was called on.
            this.application.runOnUiThread(((Activity) this.application.context)::finish);
            return;
        }
        // Any index other than 0 ends up here. The package: URI names this app, and
        // IntentDispatcher does all the answering.
        new IntentDispatcher(this.application, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + this.application.context.getPackageName())), callbackId, 11).run();
    }
}
