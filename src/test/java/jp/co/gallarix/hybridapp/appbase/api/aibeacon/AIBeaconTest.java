package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import aibeacon.server.AIBeaconServer;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;
import jp.co.bradavio.AIBeaconSDK.AIBeaconService;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.BridgeTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The AIBeacon API as the page calls it, against the server stand-in (seed: demo-app/demo-key).
 */
@RunWith(RobolectricTestRunner.class)
public class AIBeaconTest {
    private static AIBeaconServer server;
    private BridgeTestSupport app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AIBeaconServer.start();
        System.setProperty("firebase.senderId", "424242");
    }

    @Before
    public void startApp() throws Exception {
        newProcess();
        this.app = BridgeTestSupport.start();
        this.app.finishLoading();
    }

    /** The SDK and the proxy start uninitialised, as in a new process. */
    private static void newProcess() throws Exception {
        AIBeaconManagerProxy.InstanceHolder.instance.manager = null;
        Field appId = AIBeaconManager.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(AIBeaconManager.sharedInstance(), null);
    }

    private String call(final String method, final String args) throws Exception {
        return this.app.call("AIBeacon", "beacon", method, args == null ? null : new JSONObject(args), method);
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            BridgeTestSupport.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String answerOf(final String method) throws InterruptedException {
        await(() -> this.app.webView.getLastEvaluatedJavascript().contains("'" + method + "'"));
        return this.app.webView.getLastEvaluatedJavascript();
    }

    private JSONObject device() throws Exception {
        String uuid = this.app.activity.getSharedPreferences("AIBeaconSDK", Context.MODE_PRIVATE).getString("AndroidUUID", "");
        return server.device("demo-app", uuid);
    }

    @Test
    public void registersTheDeviceAndSendsCustomParameters() throws Exception {
        assertTrue(call("init", "{options:{appId:'demo-app',apiKey:'demo-key'}}").contains("__hybridapp_call_"));
        assertTrue(call("isInitialized", null).endsWith("'isInitialized', true);"));
        assertTrue(call("getSdkVersion", null).contains("\"1.11.0\""));

        call("registerService", "{options:{}}");
        assertTrue(answerOf("registerService").contains("__hybridapp_call_"));
        JSONObject device = device();
        assertNotNull(device);
        assertEquals(32, device.getString("token").length());

        call("setCustomParameters", "{gender:'f',age:30}");
        call("setCustomParameter", "{key:'member',value:true}");
        await(() -> device.optJSONObject("params").length() == 3);
        assertEquals(30, device.getJSONObject("params").getInt("age"));
        assertTrue(device.getJSONObject("params").getBoolean("member"));
    }

    @Test
    public void aWrongKeyIsRefusedAndAnswersInitWith1000() throws Exception {
        call("init", "{options:{appId:'demo-app',apiKey:'wrong',autoServiceRegistrationEnabled:true}}");
        String answer = answerOf("init");
        assertTrue(answer, answer.contains("__hybridapp_error_") && answer.contains("\"code\":1000")
                && answer.contains("api error"));
    }

    @Test
    public void callsBeforeInitAnswer3AndBadArgumentsAnswer1() throws Exception {
        assertTrue(call("isInitialized", null).endsWith("'isInitialized', false);"));
        assertTrue(call("registerService", "{options:{}}").contains("{\"code\":3"));
        assertTrue(call("setCustomParameter", "{key:'a',value:1}").contains("{\"code\":3"));
        assertTrue(call("init", "{options:{appId:'demo-app',apiKey:'demo-key',scanOperationType:2}}").contains("{\"code\":1"));
        assertTrue(call("init", "{options:{appId:'demo-app'}}").contains("{\"code\":1"));
        call("init", "{options:{appId:'demo-app',apiKey:'demo-key'}}");
        assertTrue(call("setDebugEnabled", "{}").contains("{\"code\":1"));
        assertTrue(call("stopGlobalNotification", "{seconds:60}").contains("{\"code\":1"));
        call("setDebugEnabled", "{enabled:true}");
        assertTrue(call("isDebugEnabled", null).endsWith("'isDebugEnabled', true);"));
    }

    @Test
    public void aRestartFindsTheManagerInitialisedAgain() throws Exception {
        call("init", "{options:{appId:'demo-app',apiKey:'demo-key',scanOperationType:1,debugEnabled:true}}");
        newProcess();
        new AIBeaconInitializer().create((BaseApplication) RuntimeEnvironment.getApplication());
        assertTrue(call("isInitialized", null).endsWith("'isInitialized', true);"));
        assertTrue(call("isDebugEnabled", null).endsWith("'isDebugEnabled', true);"));

        // A service the system restarts restores the SDK's manager by itself.
        newProcess();
        assertFalse(AIBeaconManager.isInitialized());
        Robolectric.setupService(AIBeaconService.class).onStartCommand(null, 0, 1);
        assertTrue(AIBeaconManager.isInitialized());
    }
}
