/*
 * Exercises the AIBeacon bridge API as page script calls it, against the AIBeaconServer started
 * once for the class. Before each test newProcess clears the SDK's app id and the proxy's manager
 * by reflection, so every test starts uninitialised, and then the app is booted and its page
 * loaded. Calls return their synchronous answer. Answers that come back from the network are
 * picked up by answerOf from the WebView's last evaluated script, and await idles the main looper
 * until a condition holds. Beacon tests grant permissions, start monitoring and run
 * AIBeaconService, then feed hand-built iBeacon frames through the scan's pending intent.
 */
package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;

/**
 * The AIBeacon API as the page calls it, against the server stand-in (seed: demo-app/demo-key).
 */
@RunWith(RobolectricTestRunner.class)
public class AIBeaconTest {
    /**
     * Rebuilt for every test by startApp.
     */
    private BridgeTestSupport app;

    @BeforeClass
    public static void startServer() throws Exception {
        AIBeaconServer.start();
        System.setProperty("firebase.senderId", "424242");
    }

    @Before
    public void startApp() throws Exception {
        // newProcess runs before the app starts, so the page meets an uninitialised SDK.
        newProcess();
        this.app = BridgeTestSupport.start();
        this.app.finishLoading();
    }

    /** The SDK and the proxy start uninitialised, as in a new process. */
    static void newProcess() throws Exception {
        // Clearing both the proxy's manager and the SDK's private appId makes isInitialized answer
        // false until init is called again.
        AIBeaconManagerProxy.InstanceHolder.instance.manager = null;
        Field appId = AIBeaconManager.class.getDeclaredField("appId");
        appId.setAccessible(true);
        appId.set(AIBeaconManager.sharedInstance(), null);
    }

    private String call(final String method, final String args) throws Exception {
        return this.app.call("AIBeacon", "beacon", method, args == null ? null : new JSONObject(args), method);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the main looper run until the condition holds (the SDK's requests answer on it). */
    static void await(final Condition condition) throws Exception {
        // At most 1000 rounds of 20 ms, about 20 seconds, each idling the main looper so answers
        // posted to it are delivered; the final assertion fails the test if the condition never
        // held.
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            Thread.sleep(20);
            BridgeTestSupport.idle();
        }
        assertTrue(condition.holds());
    }

    private String answerOf(final String method) throws Exception {
        // The callback name equals the method name, so an answer is recognised by the quoted
        // method name in the script.
        await(() -> this.app.webView.getLastEvaluatedJavascript().contains("'" + method + "'"));
        return this.app.webView.getLastEvaluatedJavascript();
    }

    /** What the server holds for this device. */
    static JSONObject device() throws Exception {
        // The device is looked up on the server by the AndroidUUID the SDK stored in its
        // preferences.
        String uuid = RuntimeEnvironment.getApplication().getSharedPreferences("AIBeaconSDK", Context.MODE_PRIVATE).getString("AndroidUUID", "");
        return AIBeaconServer.device("demo-app", uuid);
    }

    @Test
    public void registersTheDeviceAndSendsCustomParameters() throws Exception {
        // A successful answer is a __hybridapp_call_ script, and isInitialized then answers true.
        assertTrue(call("init", "{options:{appId:'demo-app',apiKey:'demo-key'}}").contains("__hybridapp_call_"));
        assertTrue(call("isInitialized", null).endsWith("'isInitialized', true);"));
        assertTrue(call("getSdkVersion", null).contains("\"1.11.0\""));

        call("registerService", "{options:{}}");
        assertTrue(answerOf("registerService").contains("__hybridapp_call_"));
        JSONObject device = device();
        assertNotNull(device);
        // Registration gave the device a 32-character token on the server.
        assertEquals(32, device.getString("token").length());

        call("setCustomParameters", "{gender:'f',age:30}");
        call("setCustomParameter", "{key:'member',value:true}");
        // Three parameters in all, gender and age from the first call and member from the second;
        // they reach the server later, so the count is awaited.
        await(() -> device().getJSONObject("params").length() == 3);
        assertEquals(30, device().getJSONObject("params").getInt("age"));
        assertTrue(device().getJSONObject("params").getBoolean("member"));
    }

    @Test
    public void aWrongKeyIsRefusedAndAnswersInitWith1000() throws Exception {
        // With autoServiceRegistrationEnabled the wrong key is used at once; the refusal arrives
        // later as an error script with code 1000 and the server's api error message.
        call("init", "{options:{appId:'demo-app',apiKey:'wrong',autoServiceRegistrationEnabled:true}}");
        String answer = answerOf("init");
        assertTrue(answer, answer.contains("__hybridapp_error_") && answer.contains("\"code\":1000")
                && answer.contains("api error"));
    }

    @Test
    public void callsBeforeInitAnswer3AndBadArgumentsAnswer1() throws Exception {
        assertTrue(call("isInitialized", null).endsWith("'isInitialized', false);"));
        // Before init, calls that need the manager answer code 3.
        assertTrue(call("registerService", "{options:{}}").contains("{\"code\":3"));
        assertTrue(call("setCustomParameter", "{key:'a',value:1}").contains("{\"code\":3"));
        // init itself answers code 1 for scanOperationType 2 and for a missing apiKey.
        assertTrue(call("init", "{options:{appId:'demo-app',apiKey:'demo-key',scanOperationType:2}}").contains("{\"code\":1"));
        assertTrue(call("init", "{options:{appId:'demo-app'}}").contains("{\"code\":1"));
        call("init", "{options:{appId:'demo-app',apiKey:'demo-key'}}");
        // After a valid init, a missing enabled flag and stopGlobalNotification with seconds 60
        // both answer code 1.
        assertTrue(call("setDebugEnabled", "{}").contains("{\"code\":1"));
        assertTrue(call("stopGlobalNotification", "{seconds:60}").contains("{\"code\":1"));
        call("setDebugEnabled", "{enabled:true}");
        assertTrue(call("isDebugEnabled", null).endsWith("'isDebugEnabled', true);"));
    }

    @Test
    public void aRestartFindsTheManagerInitialisedAgain() throws Exception {
        // scanOperationType 1 and debugEnabled true are what the restart must bring back.
        call("init", "{options:{appId:'demo-app',apiKey:'demo-key',scanOperationType:1,debugEnabled:true}}");
        newProcess();
        // AIBeaconInitializer.create, given the application, initialises the manager again without
        // the page, and the debug flag comes back true.
        new AIBeaconInitializer().create((BaseApplication) RuntimeEnvironment.getApplication());
        assertTrue(call("isInitialized", null).endsWith("'isInitialized', true);"));
        assertTrue(call("isDebugEnabled", null).endsWith("'isDebugEnabled', true);"));

        // A service the system restarts restores the SDK's manager by itself.
        newProcess();
        assertFalse(AIBeaconManager.isInitialized());
        // A null intent is what a system restart of the service delivers; onStartCommand
        // initialises the SDK's manager by itself.
        Robolectric.setupService(AIBeaconService.class).onStartCommand(null, 0, 1);
        assertTrue(AIBeaconManager.isInitialized());
    }

    /** An iBeacon advertisement: flags, then Apple's frame with UUID, major, minor, power -59. */
    private static ScanResult frame(final BluetoothAdapter adapter, final String uuid, final int minor) {
        // 30 bytes: the 9 header bytes given here, then 16 for the UUID, 2 for major, 2 for minor
        // and 1 for power.
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        UUID id = UUID.fromString(uuid);
        // Major is always 1, so the tests see minor 2 as unit 00010002 and minor 3 as 00010003.
        record.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).putShort((short) 1).putShort((short) minor).put((byte) -59);
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record.array()), -60, 0);
    }

    /** Init, registration and monitoring from the page, with Bluetooth on and the service run; returns the adapter. */
    private BluetoothAdapter startMonitoring() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        call("init", "{options:{appId:'demo-app',apiKey:'demo-key'}}");
        call("registerService", "{options:{}}");
        // Monitoring is started only after registration has answered.
        answerOf("registerService");
        assertTrue(call("startAiBeaconMonitoring", null).contains("'startAiBeaconMonitoring'"));
        // Starting monitoring asks for AIBeaconService to start; Robolectric only records that
        // request, so the test waits for it and runs the service itself.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is turned on before the service runs, so the service can start its scan.
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildService(AIBeaconService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        return adapter;
    }

    private String deliver(final BluetoothAdapter adapter, final ScanResult... results) throws Exception {
        // The first active scan's PendingIntent is fired with the result list, as the system does
        // for a scan that delivers by pending intent; idling then lets the SDK answer the page.
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).pendingIntent().send(RuntimeEnvironment.getApplication(), 0,
                new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results))));
        BridgeTestSupport.idle();
        return this.app.webView.getLastEvaluatedJavascript();
    }

    @Test
    public void deliveredFramesEnterRangeExitAndTheirContactsReachTheServer() throws Exception {
        BluetoothAdapter adapter = startMonitoring();
        call("setServerTransmissionCycleForContactInfo", "{seconds:15}");
        String uuid = "4C1D7A52-0B6E-4F2A-9D3C-8E5B1A7F6C20";
        // Unit 00010002 of the monitored UUID enters, while minor 4 comes with a UUID differing in
        // its last digit and never shows in getAiBeacons.
        String entered = deliver(adapter, frame(adapter, uuid, 2), frame(adapter, "4C1D7A52-0B6E-4F2A-9D3C-8E5B1A7F6C21", 4));
        assertTrue(entered, entered.contains("'didEnterRegionOfAiBeacon', {\"aiBeacon\"") && entered.contains("00010002"));
        // The second delivery repeats 00010002 and adds 00010003, which is the new entry.
        entered = deliver(adapter, frame(adapter, uuid, 2), frame(adapter, uuid, 3));
        assertTrue(entered, entered.contains("'didEnterRegionOfAiBeacon', {\"aiBeacon\"") && entered.contains("00010003"));
        String beacons = call("getAiBeacons", null);
        assertTrue(beacons, beacons.contains("\"unitId\":\"00010002\"") && beacons.contains("00010003") && !beacons.contains("00010004"));

        // Advancing the main looper one second brings a range event; ten more seconds without
        // frames bring the exit and leave no beacons.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(this.app.webView.getLastEvaluatedJavascript().contains("'didRangeAiBeacons'"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(this.app.webView.getLastEvaluatedJavascript().contains("'didExitRegionOfAiBeacon'"));
        assertTrue(call("getNumberOfAiBeacons", null).endsWith(", 0);"));

        // The three contacts are kept until the cycle posts them to the server, then deleted.
        Method rows = Class.forName("jp.co.bradavio.AIBeaconSDK.AIDatabaseManager").getMethod("getContactInfo", long.class, long.class);
        // The contact rows are read by reflection from the SDK's database helper with 0 and 10;
        // the no-argument getContactInfo gives the same three rows.
        rows.setAccessible(true);
        await(() -> ((Object[]) rows.invoke(null, 0L, 10L)).length == 3);
        Method all = rows.getDeclaringClass().getMethod("getContactInfo");
        all.setAccessible(true);
        assertEquals(3, ((Object[]) all.invoke(null)).length);
        // With the 15-second cycle set above, the contacts are posted and then deleted: two for
        // 00010002 and one for 00010003 at rssi -60.
        await(() -> device().getJSONArray("contacts").length() > 0 && ((Object[]) rows.invoke(null, 0L, 10L)).length == 0);
        JSONObject posted = device().getJSONArray("contacts").getJSONObject(0);
        assertEquals(2, posted.getJSONArray("00010002").length());
        assertEquals(-60, posted.getJSONArray("00010003").getJSONObject(0).getInt("rssi"));
    }

    @Test
    public void bluetoothOffStopsTheScanAndOnOrAServiceRestartRestartsIt() throws Exception {
        BluetoothAdapter adapter = startMonitoring();
        // The same intent is reused; each putExtra replaces the state.
        Intent change = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        BridgeTestSupport.idle();
        // TURNING_OFF stops the scan, and ON then starts exactly one again.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(change.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BridgeTestSupport.idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

        // The service the system restarts in a new process restores the manager and the scan.
        RuntimeEnvironment.getApplication().sendBroadcast(change.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        BridgeTestSupport.idle();
        // With the scan stopped, the process is cleared and the service runs with a null intent as
        // after a system restart, which restores the manager and one scan.
        newProcess();
        Robolectric.setupService(AIBeaconService.class).onStartCommand(null, 0, 1);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
    }
}
