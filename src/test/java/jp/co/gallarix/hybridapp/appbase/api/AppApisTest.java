/*
 * Drives the Application, WebView, Preferences and Notification bridge APIs through
 * BridgeTestSupport.call, as page script would, and compares each synchronous answer with the
 * script that answer() or error() builds. Most tests first run start(), which boots the app and
 * finishes page loading. They then inspect Robolectric shadows of the activity, the WebView, the
 * permission flow or the notification manager to see the side effect. Some answers arrive later,
 * such as the permission result. Those are read from the WebView's last evaluated script after the
 * main looper has been idled. The channel test works on the application context alone and never
 * starts the activity.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import jp.co.gallarix.hybridapp.appbase.BridgeTestSupport;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The Application, WebView, Preferences and Notification APIs called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppApisTest {
    /**
     * Set by start(); the call helper and every assertion use it, so each test that calls the
     * bridge must run start() first.
     */
    private BridgeTestSupport app;

    private String call(final String api, final String method, final JSONObject args) {
        // Every call here uses object name o and callback cb.
        return this.app.call(api, "o", method, args, "cb");
    }

    private void start() {
        this.app = BridgeTestSupport.start();
        // finishLoading lets the page complete its load before any API is called.
        this.app.finishLoading();
    }

    @Test
    public void applicationOpensSettingsAndTerminates() {
        start();
        // answer("") is the success script with no result value; the suffix given to answer() is
        // the result, as in answer(", 150") for a zoom of 150.
        assertEquals(this.app.answer(""), call("Application", "openApplicationSettings", null));
        final Intent settings = shadowOf(this.app.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings screen is opened for the app's own package, given as a package: URI.
        assertEquals("package:jp.co.gallarix.hybridapp", settings.getDataString());
        assertEquals(this.app.answer(""), call("Application", "terminate", null));
        // terminate is seen as the activity finishing.
        assertTrue(this.app.activity.isFinishing());
    }

    @Test
    public void webViewMethodsActOnThePagesWebView() throws Exception {
        start();
        final ShadowWebView view = this.app.webView;
        // ShadowWebView records calls instead of loading pages, so each effect is checked through
        // its last URL and its counters.
        assertEquals(this.app.answer(""), call("WebView", "loadUrl", new JSONObject().put("url", "https://example.org/")));
        assertEquals("https://example.org/", view.getLastLoadedUrl());
        assertEquals(this.app.answer(""), call("WebView", "setTextZoom", new JSONObject().put("textZoom", 150)));
        assertEquals(this.app.answer(", 150"), call("WebView", "getTextZoom", null));
        // canGoBack answers what the shadow is told, so setting it true first gives ", true";
        // canGoForward was never set and answers ", false".
        view.setCanGoBack(true);
        assertEquals(this.app.answer(", true"), call("WebView", "canGoBack", null));
        assertEquals(this.app.answer(""), call("WebView", "goBack", null));
        assertEquals(this.app.answer(", false"), call("WebView", "canGoForward", null));
        assertEquals(this.app.answer(""), call("WebView", "goForward", null));
        assertEquals(this.app.answer(""), call("WebView", "reload", null));
        assertEquals(this.app.answer(""), call("WebView", "clearCache", new JSONObject().put("includeDiskFiles", true)));
        // goBack and reload were each counted once, and clearCache passed its includeDiskFiles
        // flag through.
        assertEquals(1, view.getGoBackInvocations());
        assertEquals(1, view.getReloadInvocations());
        assertTrue(view.didClearCacheIncludeDiskFiles());
    }

    @Test
    public void webViewArgumentMissingOrMistypedAnswers1() throws Exception {
        start();
        // A missing url and a string where a number is expected both answer error code 1.
        assertEquals(this.app.error(1), call("WebView", "loadUrl", new JSONObject()));
        assertEquals(this.app.error(1), call("WebView", "setTextZoom", new JSONObject().put("textZoom", "large")));
        // The zoom stays at the WebView default of 100, so the mistyped value was not applied.
        assertEquals(100, this.app.activity.webView.getSettings().getTextZoom());
    }

    @Test
    public void preferencesReadBackWhatWasWritten() throws Exception {
        start();
        assertEquals(this.app.answer(""), call("Preferences", "setString", new JSONObject().put("database", "db").put("key", "k").put("value", "v")));
        // Strings come back JSON-quoted, here "v".
        assertEquals(this.app.answer(", \"v\""), call("Preferences", "getString", new JSONObject().put("database", "db").put("key", "k")));
        // A key never written answers null rather than an error.
        assertEquals(this.app.answer(", null"), call("Preferences", "getString", new JSONObject().put("database", "db").put("key", "other")));
        // Leaving out the database argument answers error code 1.
        assertEquals(this.app.error(1), call("Preferences", "getString", new JSONObject().put("key", "k")));
    }

    @Test
    public void notificationPermissionIsReportedAndRequested() throws Exception {
        start();
        // Before any request the status is 0; after the grant below it is 2.
        assertEquals(this.app.answer(", {\"authorizationStatus\":0}"), call("Notification", "getAuthorizationStatus", null));
        final ShadowActivity activity = shadowOf(this.app.activity);
        // The answer to requestPermission is not what call returns; it arrives later through
        // evaluateJavascript once the result has been handled.
        call("Notification", "requestPermission", new JSONObject());
        final ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals("android.permission.POST_NOTIFICATIONS", request.requestedPermissions[0]);
        // The shadow application is granted the permission before the result is delivered, so the
        // later status query sees it granted.
        shadowOf(this.app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric shows no dialog, so the result is handed to the activity directly, with the
        // request code the activity itself chose.
        this.app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Idling the main looper runs the posted answer.
        BridgeTestSupport.idle();
        assertEquals(this.app.answer(""), this.app.webView.getLastEvaluatedJavascript());
        assertEquals(this.app.answer(", {\"authorizationStatus\":2}"), call("Notification", "getAuthorizationStatus", null));

        assertEquals(this.app.answer(""), call("Notification", "openSettings", null));
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", activity.getNextStartedActivity().getAction());
    }

    @Test
    public void notificationDeniedAnswers1000AndWithoutPlugin5() throws Exception {
        start();
        call("Notification", "requestPermission", new JSONObject());
        final ShadowActivity.PermissionsRequest request = shadowOf(this.app.activity).getLastRequestedPermission();
        // A denied result answers the pending requestPermission with error 1000.
        this.app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        BridgeTestSupport.idle();
        assertEquals(this.app.error(1000), this.app.webView.getLastEvaluatedJavascript());
        // With the plugin list emptied, a Notification call, here made with object name other,
        // answers code 5 with a null message.
        PluginManager.getInstance().plugins.clear();
        assertTrue(this.app.call("Notification", "other", "getAuthorizationStatus", null, "cb").endsWith("{\"code\":5,\"message\":null});"));
    }

    @Test
    public void channelNamedInTheConfigIsCreatedWithItsGroup() {
        // Uses only the application context, so no activity or page is involved.
        final Context context = RuntimeEnvironment.getApplication();
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A channel the config does not name is created first, so cleanUpChannels has something to
        // remove.
        manager.createNotificationChannel(new NotificationChannel("stale", "Stale", NotificationManager.IMPORTANCE_LOW));
        // createBuilder creates the channel the config names, taking name, description and group
        // from it, and returns null for an id the config does not name.
        assertNotNull(BaseNotification.getInstance().createBuilder(context, "default"));
        assertNull(BaseNotification.getInstance().createBuilder(context, "unnamed"));
        final NotificationChannel channel = manager.getNotificationChannel("default");
        assertEquals("Notifications", channel.getName());
        assertEquals("Notices of the app", channel.getDescription());
        assertEquals("general", channel.getGroup());
        assertEquals("All notices of the app", shadowOf(manager).getNotificationChannelGroup("general").getDescription());

        // cleanUpChannels deletes the stale channel and keeps the configured default one.
        BaseNotification.getInstance().cleanUpChannels(context);
        assertNull(manager.getNotificationChannel("stale"));
        assertNotNull(manager.getNotificationChannel("default"));
    }
}
