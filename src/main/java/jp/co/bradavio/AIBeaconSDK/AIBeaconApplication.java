/*
 * Keeps the application context for the SDK and registers the shared lifecycle callbacks. Their
 * appStatus is read whenever the SDK asks whether the app is in the background.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's hold on the application: its context, and the foreground state that the activity
 * lifecycle callbacks count.
 */
public final class AIBeaconApplication {
    public enum AppStatus {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    /**
     * Null until setup runs; AIBeaconManager.getApplicationContext falls back to it.
     */
    public static Context applicationContext = null;

    private AIBeaconApplication() {
    }

    /**
     * Called once from the application's onCreate, before the manager is used.
     */
    public static void setup(final Application application) {
        AIBeaconApplication.applicationContext = application.getApplicationContext();
        // The shared instance is registered, so getAppStatus reads the same object that the
        // lifecycle updates.
        application.registerActivityLifecycleCallbacks(AIBeaconActivityLifecycleCallbacks.sharedInstance());
    }

    public static AppStatus getAppStatus() {
        return AIBeaconActivityLifecycleCallbacks.sharedInstance().appStatus;
    }
}
