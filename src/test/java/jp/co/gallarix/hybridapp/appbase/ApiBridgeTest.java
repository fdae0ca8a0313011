/*
 * Drives the whole path from page to native code under Robolectric through BridgeTestSupport. The
 * activity starts and loads the bundled page, and the page's registration sets a function-set
 * name. Each JSON call the page posts goes to an ApiExecutor, whose answer comes back as a script
 * naming that set, object and callback. The tests cover the registered specs, error 4 for unknown
 * targets, calls queued before registration, replacement of a set on reload, permission prompts
 * before a method runs, and the round trip of openWebView.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;
import jp.co.gallarix.hybridapp.appbase.api.aibeacon.AIBeaconInitializer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApiBridgeTest {

    @Test
    public void startShowsThePageWhoseCallsAreAnswered() {
        final BridgeTestSupport app = BridgeTestSupport.start();
        // Eight API specs are registered when the app starts.
        assertEquals(8, ApiManager.specs.size());
        final ApiClassSpec beacon = (ApiClassSpec) ApiManager.specs.get("AIBeacon");
        assertTrue(beacon.onCreate instanceof AIBeaconInitializer);
        // The beacon initializer serves as both the create hook and the resume hook.
        assertSame(beacon.onCreate, beacon.onResume);
        assertSame(app.activity.webView, app.activity.rootLayout.getChildAt(0));
        assertEquals("file:///android_asset/index.html", app.webView.getLastLoadedUrl());
        assertSame(app.activity.bridge, app.webView.getJavascriptInterface(ApiBridge.INTERFACE_NAME));
        final String set = app.finishLoading();
        assertNotNull(set);
        // The registration script hands the page the new set name that its answer functions must
        // carry.
        assertTrue(app.webView.getLastEvaluatedJavascript().contains("h.functionSetName='" + set + "'"));
        // A worked answer: getTextZoom on the WebView API returns 100, appended after the callback
        // id.
        assertEquals(BridgeTestSupport.script("call", set, "webview", "cb1", ", 100"), app.call("WebView", "webview", "getTextZoom", null, "cb1"));
    }

    @Test
    public void unknownApiOrMethodAnswersError4() {
        final BridgeTestSupport app = BridgeTestSupport.start();
        final String set = app.finishLoading();
        // Error answers carry the object name as sent, here x, and a JSON body with code 4 and a
        // null message.
        assertEquals(BridgeTestSupport.script("error", set, "x", "cb1", ", {\"code\":4,\"message\":null}"), app.call("NoSuchApi", "x", "getTextZoom", null, "cb1"));
        assertEquals(BridgeTestSupport.script("error", set, "webview", "cb2", ", {\"code\":4,\"message\":null}"), app.call("WebView", "webview", "noSuchMethod", null, "cb2"));
        // An object argument needs an object-args method.
        assertEquals(BridgeTestSupport.script("error", set, "webview", "cb3", ", {\"code\":4,\"message\":null}"), app.call("WebView", "webview", "getTextZoom", new JSONObject(), "cb3"));
    }

    @Test
    public void callBeforeRegistrationIsAnsweredOnceRegistered() {
        final BridgeTestSupport app = BridgeTestSupport.start();
        final String registration = app.call("WebView", "webview", "getTextZoom", null, "cb1");
        // Nothing has been evaluated yet, so the last script is null and the call waits.
        assertNull(registration);
        final String set = app.finishLoading();
        // Once registration is acknowledged the queued call is answered, and its answer is the
        // latest script.
        assertEquals(BridgeTestSupport.script("call", set, "webview", "cb1", ", 100"), app.webView.getLastEvaluatedJavascript());
    }

    @Test
    public void newLoadDropsTheEarlierSetAndItsApiObjects() {
        final BridgeTestSupport app = BridgeTestSupport.start();
        final String first = app.finishLoading();
        app.call("WebView", "webview", "getTextZoom", null, "cb1");
        // The first call created the executor for object webview in the first set.
        final ApiExecutor executor = ApiManager.getInstance().getExecutor(first, "webview");
        final String second = app.finishLoading();
        assertNotEquals(first, second);
        // Reloading shuts down the old executor's worker and removes it from the manager; the same
        // object name then lives in the new set.
        assertTrue(executor.executor.isShutdown());
        assertNull(ApiManager.getInstance().getExecutor(first, "webview"));
        assertEquals(BridgeTestSupport.script("call", second, "webview", "cb2", ", 100"), app.call("WebView", "webview", "getTextZoom", null, "cb2"));
    }

    @Test
    public void permissionsAreRequestedBeforeTheMethodRuns() {
        final BridgeTestSupport app = BridgeTestSupport.start();
        final String set = app.finishLoading();
        final String registration = app.webView.getLastEvaluatedJavascript();
        // The latest script is still the registration one, so startScan has not answered while
        // CAMERA is being requested.
        assertEquals(registration, app.call("Barcode", "barcode", "startScan", new JSONObject(), "cb1"));
        final ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals("android.permission.CAMERA", request.requestedPermissions[0]);
        // The user grants it; the method then runs and checks the permission itself.
        shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        // The result is delivered to the activity by hand, with the request code it issued.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        BridgeTestSupport.idle();
        // Answered 1: the arguments lack previewRect.
        assertEquals(BridgeTestSupport.script("error", set, "barcode", "cb1", ", {\"code\":1,\"message\":null}"), app.webView.getLastEvaluatedJavascript());
    }

    @Test
    public void openWebViewStartsWebViewActivityAndAnswersItsResult() throws Exception {
        final BridgeTestSupport app = BridgeTestSupport.start();
        final String set = app.finishLoading();
        app.call("Launcher", "launcher", "openWebView", new JSONObject().put("url", "https://example.org/").put("title", "Example"), "cb1");
        final ShadowActivity activity = shadowOf(app.activity);
        final ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // Cancelling the started activity makes the bridge answer cb1 with no values.
        activity.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        BridgeTestSupport.idle();
        assertEquals(BridgeTestSupport.script("call", set, "launcher", "cb1", ""), app.webView.getLastEvaluatedJavascript());

        // The same intent, started on its own, shows what WebViewActivity reads from it: url,
        // title and launch mode.
        final BridgeTestSupport page = BridgeTestSupport.start(WebViewActivity.class, started.intent);
        assertEquals("https://example.org/", page.webView.getLastLoadedUrl());
        assertEquals("Example", page.activity.getTitle().toString());
        assertEquals(BaseActivity.LaunchMode.LAUNCHER_API, page.activity.launchMode);
        final String pageSet = page.finishLoading();
        // A page opened by the launcher may not open another.
        assertEquals(BridgeTestSupport.script("error", pageSet, "launcher", "cb2", ", {\"code\":1003,\"message\":null}"),
                page.call("Launcher", "launcher", "openWebView", new JSONObject().put("url", "https://example.org/"), "cb2"));
    }
}
