/*
 * Checks the Launcher bridge object's intent actions through BridgeTestSupport, reading the
 * started intents back from Robolectric's ShadowActivity. Each test starts and loads its own page,
 * then compares each call's returned script with what answer or error build for callback "cb". One
 * test covers starting, checking and opening; one covers the results of a launch for result; one
 * covers argument and resolution errors.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import jp.co.gallarix.hybridapp.appbase.BridgeTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The Launcher API's actions called as the page calls them (openWebView: ApiBridgeTest). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private BridgeTestSupport app;

    /**
     * Every call targets object "o" with callback "cb", so the expected strings differ only in
     * their arguments.
     */
    private String call(final String method, final JSONObject args) {
        return this.app.call("Launcher", "o", method, args, "cb");
    }

    @Test
    public void actionsStartCheckAndOpen() throws Exception {
        this.app = BridgeTestSupport.start();
        this.app.finishLoading();
        final ShadowActivity activity = shadowOf(this.app.activity);
        // This is a VIEW of a geo URI with one string extra and the NEW_TASK flag. Robolectric
        // does not check for a handler by default, so the start succeeds and answers with no
        // arguments.
        assertEquals(this.app.answer(""), call("startActivity", new JSONObject().put("action", Intent.ACTION_VIEW)
                .put("uri", "geo:0,0").put("extras", new JSONObject().put("k", "v")).put("flags", Intent.FLAG_ACTIVITY_NEW_TASK)));
        Intent started = activity.getNextStartedActivity();
        assertEquals("geo:0,0", started.getDataString());
        assertEquals("v", started.getStringExtra("k"));
        // The flags come through exactly, with nothing added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        final JSONObject own = new JSONObject().put("className", "jp.co.gallarix.hybridapp.appbase.BaseActivity");
        // The app's own activity class resolves, so this answers true.
        assertEquals(this.app.answer(", true"), call("canStartActivity", own));
        assertEquals(this.app.answer(", false"), call("canStartActivity", new JSONObject().put("action", "no.such.ACTION")));
        // Robolectric's package manager resolves no browser unless one is registered, so a plain
        // https URL has no handler.
        assertEquals(this.app.answer(", false"), call("canOpenUrl", new JSONObject().put("url", "https://example.org/")));
        // A URL that only the system's fallback activity resolves has no handler.
        final ResolveInfo fallback = new ResolveInfo();
        fallback.activityInfo = new ActivityInfo();
        fallback.activityInfo.applicationInfo = new ApplicationInfo();
        fallback.activityInfo.packageName = fallback.activityInfo.applicationInfo.packageName = "com.android.fallback";
        fallback.activityInfo.name = "com.android.fallback.Fallback";
        final Uri fallbackUrl = Uri.parse("https://fallback.example/");
        // The fallback entry is registered only for a VIEW intent of this exact URL.
        shadowOf(this.app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, fallbackUrl), fallback);
        assertEquals(this.app.answer(", false"), call("canOpenUrl", new JSONObject().put("url", fallbackUrl.toString())));

        assertEquals(this.app.answer(""), call("openUrl", new JSONObject().put("url", "https://example.org/").put("headers", new JSONObject().put("X-A", "1"))));
        started = activity.getNextStartedActivity();
        assertEquals("https://example.org/", started.getDataString());
        // Headers arrive as a Bundle extra under the key the Android browser reads for extra
        // request headers.
        assertEquals("1", started.getBundleExtra("com.android.browser.headers").getString("X-A"));
    }

    @Test
    public void startActivityForResultAnswersTheResultOrTheCancel() throws Exception {
        this.app = BridgeTestSupport.start();
        this.app.finishLoading();
        final ShadowActivity activity = shadowOf(this.app.activity);
        // requestForResult makes the launch go through startActivityForResult, so the answer comes
        // later through the callback, not in the call's return.
        final JSONObject args = new JSONObject().put("action", Intent.ACTION_PICK).put("requestForResult", true);
        call("startActivity", args);
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // Sends an OK result back to the activity, carrying a content URI and one int extra.
        activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://x/1")).putExtra("n", 2));
        // Lets the result reach the page before the last evaluated script is read.
        BridgeTestSupport.idle();
        // OK answers true with the data URI (slashes escaped by org.json) and the extras as an
        // object.
        assertEquals(this.app.answer(", true, {\"uri\":\"content:\\/\\/x\\/1\",\"extras\":{\"n\":2}}"), this.app.webView.getLastEvaluatedJavascript());
        call("startActivity", args);
        started = activity.getNextStartedActivityForResult();
        // A cancelled result with no data answers false and nothing more.
        activity.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        BridgeTestSupport.idle();
        assertEquals(this.app.answer(", false"), this.app.webView.getLastEvaluatedJavascript());
    }

    @Test
    public void badIntentAnswers1AndUnhandledOne1000() throws Exception {
        this.app = BridgeTestSupport.start();
        this.app.finishLoading();
        // flags must be a number, so the string "x" is rejected as error 1 before any launch.
        assertEquals(this.app.error(1), call("startActivity", new JSONObject().put("flags", "x")));
        // extras must be an object, and canStartActivity checks this too.
        assertEquals(this.app.error(1), call("canStartActivity", new JSONObject().put("extras", "x")));
        // From here Robolectric throws ActivityNotFoundException for intents that nothing
        // resolves, which reaches the page as error 1000.
        shadowOf(this.app.activity.getApplication()).checkActivities(true);
        assertEquals(this.app.error(1000), call("startActivity", new JSONObject().put("action", "no.such.ACTION")));
        // openUrl fails the same way, since no browser is registered.
        assertEquals(this.app.error(1000), call("openUrl", new JSONObject().put("url", "https://example.org/")));
    }
}
