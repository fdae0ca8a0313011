/*
 * Sets up the app at process start. It fills the API registry, removes notification channels
 * through BaseNotification, registers and creates the plugins, and then runs each registered API's
 * onCreate hook. onTerminate runs the API terminate hooks first and then the plugins'; Android
 * calls onTerminate only in emulated process environments, never on production devices.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Application;

import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.aibeacon.AIBeacon;
import jp.co.gallarix.hybridapp.appbase.api.aibeacon.AIBeaconInitializer;
import jp.co.gallarix.hybridapp.appbase.api.barcode.Barcode;
import jp.co.gallarix.hybridapp.appbase.api.launcher.Launcher;
import jp.co.gallarix.hybridapp.appbase.api.localnotification.LocalNotification;
import jp.co.gallarix.hybridapp.appbase.api.notification.Notification;
import jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging.FirebaseMessagingPlugin;

/**
 * The manifest's application: fills the API registry, registers and starts the plugins and runs
 * each API's create hook.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration must come before the hook loop below, which walks ApiManager.specs.
        BaseApplication.registerApis();
        BaseNotification.getInstance().cleanUpChannels(this);
        final PluginManager pluginManager = PluginManager.getInstance();
        // Registered before the plugin loop, so this plugin receives onCreate together with the
        // others.
        pluginManager.registerPlugin("firebase_messaging", new FirebaseMessagingPlugin());
        for (final IPluginBase plugin : pluginManager.getPlugins()) {
            plugin.onCreate(this);
        }
        // The API create hooks run after every plugin has been created. In registerApis,
        // LocalNotification and AIBeacon set one.
        for (final Object spec : ApiManager.specs.values()) {
            final ApiClassSpec.OnApplicationCreate onCreate = ((ApiClassSpec) spec).onCreate;
            if (onCreate != null) {
                onCreate.create(this);
            }
        }
    }

    @Override
    public void onTerminate() {
        for (final Object spec : ApiManager.specs.values()) {
            final ApiClassSpec.OnApplicationTerminate onTerminate = ((ApiClassSpec) spec).onTerminate;
            if (onTerminate != null) {
                onTerminate.terminate();
            }
        }
        for (final IPluginBase plugin : PluginManager.getInstance().getPlugins()) {
            plugin.onTerminate();
        }
        super.onTerminate();
    }

    /**
     * Fills ApiManager.specs once, each API under its class's simple name.
     */
    public static synchronized void registerApis() {
        // A non-empty registry means an earlier call already filled it. This check and the
        // synchronized modifier together keep the registry from being filled twice.
        if (!ApiManager.specs.isEmpty()) {
            return;
        }
        // Application is written fully qualified because android.app.Application is imported.
        // WebView here is the API class imported above, not the android.webkit view.
        final Class[] classes = {jp.co.gallarix.hybridapp.appbase.api.application.Application.class, WebView.class,
                Preferences.class, Notification.class, Launcher.class, Barcode.class};
        for (final Class apiClass : classes) {
            // Each spec is keyed by the class's simple name, e.g. Barcode.class under "Barcode".
            ApiManager.specs.put(apiClass.getSimpleName(), new ApiClassSpec.Builder(apiClass, apiClass.getSimpleName()).build());
        }
        final ApiClassSpec.Builder local = new ApiClassSpec.Builder(LocalNotification.class, "LocalNotification");
        // On application create, LocalNotification.restoreAlarms is run through this spec's hook.
        local.onCreate = LocalNotification::restoreAlarms;
        ApiManager.specs.put(local.name, local.build());
        // One initializer object serves as both the create hook and the resume hook, so both
        // events reach the same instance.
        final AIBeaconInitializer initializer = new AIBeaconInitializer();
        final ApiClassSpec.Builder builder = new ApiClassSpec.Builder(AIBeacon.class, "AIBeacon");
        builder.onCreate = initializer;
        builder.onResume = initializer;
        ApiManager.specs.put(builder.name, builder.build());
    }
}
