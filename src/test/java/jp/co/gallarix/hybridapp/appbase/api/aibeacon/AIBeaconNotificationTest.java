/*
 * Checks how the AIBeacon SDK shows notifications and collects locations, talking to the
 * AIBeaconServer started once for the class. Each test begins as in a fresh process. startApp
 * clears the SDK and proxy through AIBeaconTest.newProcess, forgets units and stored contacts, and
 * resets the SDK's activity lifecycle counters by reflection. It then builds BaseActivity,
 * finishes loading, and initialises and registers the SDK from the page, waiting until the server
 * holds this device. enter() starts monitoring and hands the SDK's receiver one scan result as a
 * broadcast; tests then watch started activities, services and the notification manager. The
 * helpers await and device come from AIBeaconTest and idle the main looper while the SDK's
 * requests answer.
 */
package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static jp.co.gallarix.hybridapp.appbase.api.aibeacon.AIBeaconTest.await;
import static jp.co.gallarix.hybridapp.appbase.api.aibeacon.AIBeaconTest.device;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;

import aibeacon.server.AIBeaconServer;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;
import jp.co.bradavio.AIBeaconSDK.AIBeaconReceiver;
import jp.co.bradavio.AIBeaconSDK.AIFirebaseMessagingService;
import jp.co.bradavio.AIBeaconSDK.AINotificationService;
import jp.co.bradavio.AIBeaconSDK.AINotificationWindow;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.BridgeTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK's notifications and location collection against the server stand-in (seed: unit
 * 00010002 has a notification, push message 7 a detail).
 */
@RunWith(RobolectricTestRunner.class)
public class AIBeaconNotificationTest {
    /**
     * Robolectric's application; the SDK's preferences, broadcasts, started activities and
     * permissions are all read and set on it.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can send the activity to the background with pause().stop() and bring it back
     * with restart().
     */
    private ActivityController<BaseActivity> controller;
    private BridgeTestSupport app;

    @BeforeClass
    public static void startServer() throws Exception {
        AIBeaconServer.start();
        // The sender id a push is checked against: the push test shows a message from 424242
        // handled and one from another sender dropped.
        System.setProperty("firebase.senderId", "424242");
    }

    /**
     * Reflection helper for the SDK's private fields; setAccessible lets the tests read and reset
     * them.
     */
    private static Field field(final Class<?> type, final String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** As in a new process (the SDK uninitialised, no unit in range, no activity started), then init and registration from the page. */
    @Before
    public void startApp() throws Exception {
        AIBeaconTest.newProcess();
        // Each test starts with notification windows allowed; the decline test turns this off from
        // the page.
        AIBeaconManagerProxy.InstanceHolder.instance.showNotificationMessageEnabled = true;
        // Called here as well as after each test, so the first test of the class also starts with
        // no units and no contacts.
        forgetContacts();
        Class<?> lifecycle = Class.forName("jp.co.bradavio.AIBeaconSDK.AIBeaconActivityLifecycleCallbacks");
        // The lifecycle callbacks instance is reset before the activity is built, so its running
        // count and started flag count from the activity built next.
        field(lifecycle, "running").setInt(field(lifecycle, "instance").get(null), 0);
        field(lifecycle, "isActivityStarted").setBoolean(field(lifecycle, "instance").get(null), false);

        // setup() takes the activity through create, start and resume, so it is in the foreground
        // when the SDK starts.
        this.controller = Robolectric.buildActivity(BaseActivity.class).setup();
        this.app = new BridgeTestSupport(this.controller.get());
        this.app.finishLoading();
        // Location and Bluetooth scan permissions are granted before the SDK is initialised.
        shadowOf(this.context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        call("init", "{options:{appId:'demo-app',apiKey:'demo-key',pushNotificationEnabled:true}}");
        call("registerService", "{options:{}}");
        // init and registration answer asynchronously; waiting until device() is not null means
        // the server has registered this device before any test runs.
        await(() -> device() != null);
    }

    /** Leaves no unit in range and no contact kept, as a new process has none. */
    @After
    public void forgetContacts() throws Exception {
        ((Map<?, ?>) field(AIBeaconManager.class, "units").get(AIBeaconManager.sharedInstance())).clear();
        // Stored contacts are deleted through the SDK's own database helper, invoked statically by
        // reflection with 0 and 0.
        Method delete = Class.forName("jp.co.bradavio.AIBeaconSDK.AIDatabaseManager").getDeclaredMethod("deleteContactInfo", long.class, long.class);
        delete.setAccessible(true);
        delete.invoke(null, 0L, 0L);
    }

    private String call(final String method, final String args) throws Exception {
        // The callback name is the method name; null args are passed as null rather than as an
        // empty object.
        return this.app.call("AIBeacon", "beacon", method, args == null ? null : new JSONObject(args), method);
    }

    private SharedPreferences sdk() {
        // The SDK's own preferences, where it keeps values such as ServiceUUID and AndroidUUID.
        return this.context.getSharedPreferences("AIBeaconSDK", Context.MODE_PRIVATE);
    }

    private Intent nextActivity() throws Exception {
        // Waits until some activity has been started, then takes it off the queue, so the next
        // call sees the one after it.
        await(() -> shadowOf(this.context).peekNextStartedActivity() != null);
        return shadowOf(this.context).getNextStartedActivity();
    }

    /** Monitoring from the page, then an iBeacon advertisement of unit 00010002 of the service UUID, as the scan delivers it. */
    private void enter() throws Exception {
        call("startAiBeaconMonitoring", null);
        // The advertisement is sent only after the SDK has stored a ServiceUUID, so monitoring is
        // set up before the frame arrives.
        await(() -> sdk().getString("ServiceUUID", null) != null);
        byte[] record = HexFormat.of().parseHex("0201061AFF4C0002154C1D7A520B6E4F2A9D3C8E5B1A7F6C2000010002C5");
        // The scan result comes from a remote device at a fixed address, with rssi -60 and
        // timestamp 0.
        ScanResult result = new ScanResult(this.context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -60, 0);
        // The broadcast goes straight to AIBeaconReceiver with the action and result list a scan
        // would deliver, so no real scan is needed; idle then runs what the receiver posts.
        this.context.sendBroadcast(new Intent("jp.co.bradavio.AIBeaconSDK.action.BLE_RECEIVED").setClass(this.context, AIBeaconReceiver.class)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Collections.singletonList(result))));
        BridgeTestSupport.idle();
    }

    @Test
    public void aUnitWithANotificationOpensTheWindowWithItsDetailButton() throws Exception {
        enter();
        // The unit's notification opens AINotificationWindow with the message as an extra.
        Intent window = nextActivity();
        assertEquals(AINotificationWindow.class.getName(), window.getComponent().getClassName());
        assertEquals("Thanks for visiting the shop.", window.getStringExtra("message"));
        // The window built from that intent shows the title in the view with id 1, and clicking
        // the view with id 4 starts a view intent for the detail URL.
        AINotificationWindow shown = Robolectric.buildActivity(AINotificationWindow.class, window).setup().get();
        assertEquals("Welcome", ((TextView) shown.findViewById(1)).getText().toString());
        shown.findViewById(4).performClick();
        assertEquals("https://www.example.com/shop", shadowOf(shown).getNextStartedActivity().getDataString());
    }

    @Test
    public void noWindowWhenTheListenerDeclinesIt() throws Exception {
        // With windows declined from the page nothing should start; absence cannot be awaited, so
        // the loop gives the SDK about two seconds, 100 rounds of 20 ms, idling the main looper
        // each round.
        call("setShowNotificationMessageEnabled", "{enabled:false}");
        enter();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            BridgeTestSupport.idle();
        }
        assertNull(shadowOf(this.context).getNextStartedActivity());
    }

    @Test
    public void inTheBackgroundTheBarShowsItAndTappingShowsTheDetail() throws Exception {
        // With the activity paused and stopped the app is in the background, and the unit's notice
        // goes to the notification bar instead of a window.
        this.controller.pause().stop();
        enter();
        NotificationManager notifications = this.context.getSystemService(NotificationManager.class);
        await(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome", shadowOf(notification).getContentTitle());
        // The bar notice uses the app's ic_notification mipmap as its small icon.
        assertEquals(this.context.getResources().getIdentifier("ic_notification", "mipmap", this.context.getPackageName()),
                notification.getSmallIcon().getResId());

        // Launching BaseActivity with the intent saved in the notification's content PendingIntent
        // stands for a tap; the window with the message follows.
        Robolectric.buildActivity(BaseActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        assertEquals("Thanks for visiting the shop.", nextActivity().getStringExtra("message"));
    }

    private void push(final String from) {
        // from is the sender compared with firebase.senderId; placeId 7 names the push message
        // whose detail the server holds.
        Robolectric.buildService(AIFirebaseMessagingService.class, new Intent().putExtra("from", from)
                .putExtra("message", "Sale today").putExtra("placeId", "7").putExtra("num", "3")).create().startCommand(0, 1);
    }

    @Test
    public void aPushFromAnotherSenderIsDroppedAndOnesDetailIsShown() throws Exception {
        // Sender 999999 is not the configured one, so no service is started.
        push("999999");
        assertNull(shadowOf(this.context).getNextStartedService());
        push("424242");
        // The accepted push starts AINotificationService with ACTION_SHOW_DETAIL; running that
        // service opens the window with the detail's title and URL.
        Intent detail = shadowOf(this.context).getNextStartedService();
        assertEquals(AINotificationService.ACTION_SHOW_DETAIL, detail.getAction());
        Robolectric.buildService(AINotificationService.class, detail).create().startCommand(0, 1);
        Intent window = nextActivity();
        assertEquals("\u30bb\u30fc\u30eb", window.getStringExtra("title"));
        assertEquals("https://www.example.com/sale", window.getStringExtra("url"));
    }

    private static Location location(final double lat, final double lon, final long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        // Elapsed realtime is set from the same time, turned from milliseconds into nanoseconds:
        // 1700000000000 ms becomes 1700000000000000000 ns.
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    @Test
    public void collectedLocationsArePostedAndDeleted() throws Exception {
        // The SDK's stored location rows, read through its database helper by reflection; an empty
        // result means they were posted and deleted.
        Method rows = Class.forName("jp.co.bradavio.AIBeaconSDK.AIDatabaseManager").getDeclaredMethod("getLocationInfo", long.class, long.class);
        rows.setAccessible(true);
        LocationManager locations = this.context.getSystemService(LocationManager.class);
        // Each move between foreground and background asks the server whether to collect.
        this.controller.pause().stop();
        // Going to the background makes the SDK ask for GPS updates, which is awaited before any
        // location is fed in.
        await(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locations).simulateLocation(location(35.68, 139.76, 1700000000000L));
        // The two locations are 600000 ms, ten minutes, apart.
        shadowOf(locations).simulateLocation(location(35.63, 139.88, 1700000600000L));
        await(() -> ((Object[]) rows.invoke(null, 0L, 10L)).length == 2);
        // The number of location posts the server already holds, so the next post is found at
        // index posted.
        int posted = device().getJSONArray("locations").length();

        // Coming back to the foreground posts both stored rows, after which they are deleted.
        this.controller.restart();
        await(() -> device().getJSONArray("locations").length() == posted + 1 && ((Object[]) rows.invoke(null, 0L, 10L)).length == 0);
        JSONArray sent = device().getJSONArray("locations").getJSONObject(posted).getJSONArray("locations");
        assertEquals(2, sent.length());
        assertEquals(139.88, sent.getJSONObject(1).getDouble("lon"), 1e-9);
        // Times reach the server in seconds: 1700000600000 ms is posted as 1700000600.
        assertEquals(1700000600L, sent.getJSONObject(1).getLong("time"));
    }
}
