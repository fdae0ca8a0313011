/*
 * Runs beacon detection and notifications from one shared instance. init or restore fills in the
 * ids and options; restore reads back what init saved to shared preferences.
 * startAiBeaconMonitoring fetches the service UUID, starts AIBeaconService and, through
 * restartAiBeaconDetection, a Bluetooth LE scan whose results arrive as broadcasts. bleScanResult
 * parses each advertisement into contact, and a one-second cycle on the main looper reports exits
 * and ranging. Server answers return through the static steps to the listener, the notification
 * window or the notification bar.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's one manager: it keeps the app's ids and options, registers the device with the
 * server, keeps the custom parameters, and runs detection and notifications. The static steps
 * are the ones the callback classes (ManagerErrorHandler, ManagerErrorCallback,
 * ManagerResultCallback, PairCallback, ManagerContactCallback) name.
 */
public class AIBeaconManager {
    /**
     * Created eagerly at class load, so sharedInstance never returns null; isInitialized tells
     * whether the instance is usable.
     */
    private static final AIBeaconManager instance = new AIBeaconManager();
    /** The ranging cycle, and how long a unit may go unseen before it exits (milliseconds). */
    static final long RANGING_INTERVAL = 1000;
    /**
     * With the one-second cycle, a unit last seen at time t is reported as exited by the first
     * cycle at or after t + 10 s. That puts the exit between 10 and about 11 s after the last
     * sighting.
     */
    static final long EXIT_TIMEOUT = 10000;
    /**
     * The same id schedules the periodic job in startAiBeaconMonitoring and cancels it in
     * stopAiBeaconMonitoring. Both places must use the same value.
     */
    static final int JOB_ID = 0x41494265;

    /**
     * Null before setUp and the application context after it, so this static singleton never holds
     * an activity.
     */
    Context context = null;
    String appId = null;
    String apiKey = null;
    /**
     * Keeps insertion order. Setting a key again replaces its value in place, and no entry is ever
     * removed here.
     */
    final Map<String, Object> customParameters = new LinkedHashMap<>();
    boolean isDebugEnabled = false;
    boolean isPushNotificationEnabled = false;
    boolean isAutoServiceRegistrationEnabled = false;
    /**
     * A value of 1 keeps restartAiBeaconDetection from starting while the app is in the
     * background. The default from init and restore is 0.
     */
    int aiBeaconScanOperationType = 0;
    int notificationSmallIconId = 0;
    String notificationOpenActivityName = null;
    /**
     * The intent the service was last started with, kept so that stopAiBeaconMonitoring can stop
     * that same service; null once stopped.
     */
    Intent serviceIntent = null;
    AIBeaconListener listener = null;
    /**
     * Guarded by its own lock. Completions wait here until performAiBeaconServiceRunCompletion
     * runs each of them once.
     */
    private final ArrayList<AICallbacks.Callable> serviceRunCompletions = new ArrayList<>();
    /** The units in range by unit id, and when each was last seen (elapsed realtime). */
    private final Map<String, AIContactInfo> units = new LinkedHashMap<>();
    /**
     * Kept under the units lock, in step with units, so every key in one is a key in the other.
     * Elapsed realtime is used here, so changes to the wall clock neither trigger nor delay exits.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();
    private Handler rangingHandler = null;
    /**
     * A single Runnable instance, so removeCallbacks finds the very object that was posted.
     */
    private final Runnable rangingCycle = this::range;

    private AIBeaconManager() {
    }

    public static AIBeaconManager sharedInstance() {
        return AIBeaconManager.instance;
    }

    /**
     * Keeps the ids and options, saves them for restore, and with automatic registration
     * registers the device; its result reaches the listener.
     */
    public static AIBeaconManager init(final Context context, final String appId, final String apiKey,
            final HashMap<String, Object> options) {
        AIBeaconManager manager = AIBeaconManager.instance;
        // setUp must come first, because save writes the fields it fills and registration needs
        // the ids.
        manager.setUp(context, appId, apiKey, options);
        manager.save();
        // Registration runs asynchronously, and its answer is handled through ManagerErrorHandler,
        // not through the manager returned here.
        if (manager.isAutoServiceRegistrationEnabled) {
            manager.transferRegisterService();
        }
        return manager;
    }

    /**
     * Initialises the manager again from what init saved, when it is not initialised yet (a new
     * process started for a service or a push), and restarts detection where monitoring was on.
     */
    public static void restore(final Context context) {
        SharedPreferences preferences = AIUtils.getSharedPreference(context);
        // An already initialised manager is left alone, so restore never overwrites what init set.
        // Missing preferences also end the call here.
        if (AIBeaconManager.isInitialized() || preferences == null) {
            return;
        }
        String appId = preferences.getString("appId", null);
        String apiKey = preferences.getString("apiKey", null);
        if (appId == null || apiKey == null) {
            AILog.d("not initialized before");
            return;
        }
        // Only the four saved options are rebuilt. The listener, the icon id and the open-activity
        // name are not part of the saved set.
        HashMap<String, Object> options = new HashMap<>();
        options.put(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType, preferences.getInt("aiBeaconScanOperationType", 0));
        options.put(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled, preferences.getBoolean("isAutoServiceRegistrationEnabled", false));
        options.put(AIBeaconManagerInitOption.Keys.DebugEnabled, preferences.getBoolean("isDebugEnabled", false));
        options.put(AIBeaconManagerInitOption.Keys.PushNotificationEnabled, preferences.getBoolean("isPushNotificationEnabled", false));
        AIBeaconManager.instance.setUp(context, appId, apiKey, options);
        // Unlike init, this neither saves nor registers. Detection restarts only when the saved
        // isMonitoring flag and ServiceUUID allow it.
        AIBeaconManager.instance.restartAiBeaconDetection();
    }

    public static boolean isInitialized() {
        return AIBeaconManager.instance.context != null && AIBeaconManager.instance.appId != null
                && AIBeaconManager.instance.apiKey != null;
    }

    public static Context getContext() {
        return AIBeaconManager.instance.context;
    }

    public static Context getApplicationContext() {
        Context context = AIBeaconManager.instance.context;
        // Falls back to the context kept by AIBeaconApplication.setup, so notifications can still
        // be shown before init or restore. It is still null when neither has run.
        return context != null ? context : AIBeaconApplication.applicationContext;
    }

    private void setUp(final Context context, final String appId, final String apiKey, final HashMap<String, Object> options) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.apiKey = apiKey;
        this.aiBeaconScanOperationType = AIUtils.objectToInt(options.get(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType), 0);
        this.isAutoServiceRegistrationEnabled = AIUtils.objectToBoolean(options.get(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled), false);
        this.isDebugEnabled = AIUtils.objectToBoolean(options.get(AIBeaconManagerInitOption.Keys.DebugEnabled), false);
        // Without the option, push follows whether the user allows the app's notifications.
        this.isPushNotificationEnabled = AIUtils.objectToBoolean(options.get(AIBeaconManagerInitOption.Keys.PushNotificationEnabled),
                AIUtils.getPushNotificationEnabled());
    }

    private void save() {
        SharedPreferences preferences = AIUtils.getSharedPreference(this.context);
        if (preferences != null) {
            // commit writes synchronously, so a process killed right after init still finds the
            // values for restore.
            preferences.edit().putString("appId", this.appId).putString("apiKey", this.apiKey)
                    .putInt("aiBeaconScanOperationType", this.aiBeaconScanOperationType)
                    .putBoolean("isAutoServiceRegistrationEnabled", this.isAutoServiceRegistrationEnabled)
                    .putBoolean("isDebugEnabled", this.isDebugEnabled)
                    .putBoolean("isPushNotificationEnabled", this.isPushNotificationEnabled).commit();
        }
    }

    public String sdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public void setListener(final AIBeaconListener listener) {
        this.listener = listener;
    }

    public void setNotificationOpenActivityName(final String name) {
        this.notificationOpenActivityName = name;
    }

    public void setNotificationSmallIconId(final int id) {
        this.notificationSmallIconId = id;
    }

    public boolean isDebugEnabled() {
        return this.isDebugEnabled;
    }

    public void setDebugEnabled(final boolean enabled) {
        this.isDebugEnabled = enabled;
        // Saved so that a restored process keeps the debug choice.
        save();
    }

    // registration

    /**
     * Registers the device with the push token (none while push is off).
     */
    public void registerService() {
        registerService(registrationToken());
    }

    public void registerService(final String registrationToken) {
        // Returns before the server replies; the answer comes back asynchronously through
        // ManagerErrorHandler.
        AIAPIRequest.registerService(registrationToken, new ManagerErrorHandler(this, 1));
    }

    /**
     * The automatic registration, at init and on each return to the foreground.
     */
    void transferRegisterService() {
        registerService();
    }

    private String registrationToken() {
        if (!this.isPushNotificationEnabled) {
            // While push is off, an empty string is sent, never null.
            return "";
        }
        // A fresh token is stored for later. When none can be got, the last stored token is used,
        // and with neither the result is empty.
        String token = AIFCMHelper.getRegistrationToken(AIFCMHelper.getSenderId());
        if (token != null) {
            AIUtils.storeFcmRegistrationToken(token);
        } else {
            token = AIUtils.getStoredFcmRegistrationToken();
        }
        return token != null ? token : "";
    }

    /**
     * The server's answer to a registration: success or failure goes to the listener on the main
     * thread; custom parameters set before it are sent once the device is known.
     */
    static void completeInitialization(final AIBeaconManager manager, final Error error) {
        // On failure only the error message goes on, posted to the main thread.
        if (error != null) {
            AIUtils.performOnMainThread(new PairCallback(manager, error.getMessage()));
            return;
        }
        // Parameters set before registration finished are sent now; with none set, no request is
        // made.
        if (!manager.customParameters.isEmpty()) {
            AIAPIRequest.sendCustomParameters(new ManagerErrorCallback(1));
        }
        // Reached only on success, after the parameters request, if any, has been started.
        AIUtils.performOnMainThread(new ManagerErrorHandler(manager, 2));
    }

    static void notifyRegisterServiceSucceeded(final AIBeaconManager manager) {
        if (manager.listener != null) {
            manager.listener.registerServiceSucceeded();
        }
    }

    static void notifyRegisterServiceFailed(final AIBeaconManager manager, final String reason) {
        logResult("registerService", new Error(reason));
        if (manager.listener != null) {
            manager.listener.registerServiceFailed(reason);
        }
    }

    // settings

    public void setCustomParameter(final String key, final Object value) {
        // Each call starts a send, and a key set again replaces its earlier value.
        this.customParameters.put(key, value);
        AIAPIRequest.sendCustomParameters(new ManagerErrorCallback(1));
    }

    public void setCustomParameters(final Map<String, Object> parameters) {
        this.customParameters.putAll(parameters);
        AIAPIRequest.sendCustomParameters(new ManagerErrorCallback(1));
    }

    static void onCustomParametersSet(final Error error) {
        logResult("setCustomParameters", error);
    }

    /**
     * Keeps the flag and registers again, with the push token when on and none when off.
     */
    public void setPushNotificationEnabled(final boolean enabled) {
        // Saved before registering, so a restore sees the new choice even if the request fails.
        this.isPushNotificationEnabled = enabled;
        save();
        // Calls the request directly with step 0 rather than through registerService, so a
        // different ManagerErrorHandler step handles the answer than for a plain registration.
        AIAPIRequest.registerService(registrationToken(), new ManagerErrorHandler(this, 0));
    }

    static void onPushNotificationEnableResult(final AIBeaconManager manager, final Error error) {
        logResult("setPushNotificationEnabled", error);
    }

    public void setServerTransmissionCycleForContactInfo(final int seconds) {
        AIContactInfoManager.sharedInstance().setServerTransmissionCycle(seconds);
    }

    public void restartGlobalNotification() {
        AIAPIRequest.restartGlobalNotification(new ManagerErrorCallback(2));
    }

    public void stopGlobalNotification(final long timeInterval) {
        AIAPIRequest.stopGlobalNotification(timeInterval, new ManagerErrorCallback(3));
    }

    static void logRestartGlobalNotificationResult(final Error error) {
        logResult("restartGlobalNotification", error);
    }

    static void logStopGlobalNotificationResult(final Error error) {
        logResult("stopGlobalNotification", error);
    }

    private static void logResult(final String name, final Error error) {
        // Stays silent unless debug is on and there was an error; a null error means success.
        if (error != null && AIBeaconManager.instance.isDebugEnabled) {
            AILog.w("[DEBUG] " + name + " failed: " + error.getMessage(), -1);
        }
    }

    // detection

    /**
     * Gets the service UUID from the server, then starts AIBeaconService; once it runs, the scan,
     * the ranging cycle and the contact upload start.
     */
    public void startAiBeaconMonitoring() {
        SharedPreferences preferences = AIUtils.getSharedPreference(this.context);
        if (preferences == null) {
            return;
        }
        // The flag is set before the UUID request, so that restartAiBeaconDetection, which checks
        // it, can proceed later. The flag stays set even if the request fails.
        preferences.edit().putBoolean("isMonitoring", true).commit();
        AIAPIRequest.getAIBeaconServiceUUID(new ManagerResultCallback(this, this, preferences));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler scheduler = this.context.getSystemService(JobScheduler.class);
            // Runs every 900000 ms (15 minutes). Scheduling again with the same JOB_ID replaces
            // the earlier job.
            scheduler.schedule(new JobInfo.Builder(AIBeaconManager.JOB_ID, new ComponentName(this.context, AIBeaconJobService.class))
                    .setPeriodic(15 * 60 * 1000L).build());
        }
    }

    /**
     * The server's service UUID is kept; without an answer the one kept before is used.
     */
    static void onServiceUuidReceived(final AIBeaconManager manager, final AIBeaconManager first,
            final SharedPreferences preferences, final String uuid) {
        // A null uuid, meaning no answer, leaves the stored value in place. With nothing stored,
        // the service is not started, and the isMonitoring flag stays on with no scan running.
        if (uuid != null) {
            preferences.edit().putString("ServiceUUID", uuid).commit();
        }
        if (preferences.getString("ServiceUUID", null) == null) {
            AILog.w("[DEBUG] the service UUID could not be got", -1);
            return;
        }
        // false marks this as a fresh start rather than a restore; the completion is queued until
        // the service is up.
        AIBeaconManager.startAiBeaconService(false, new ManagerErrorCallback(0));
    }

    public void stopAiBeaconMonitoring() {
        stopAiBeaconMonitoring(true);
    }

    /**
     * With stopService false, the flag, the scan, the cycle and the job are all stopped, but the
     * running service is left alone.
     */
    void stopAiBeaconMonitoring(final boolean stopService) {
        SharedPreferences preferences = AIUtils.getSharedPreference(this.context);
        if (preferences != null) {
            preferences.edit().putBoolean("isMonitoring", false).commit();
        }
        // With the flag cleared, later restartAiBeaconDetection calls return early until
        // monitoring is started again.
        stopCycleAiBeaconDetection();
        if (this.context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.context.getSystemService(JobScheduler.class).cancel(AIBeaconManager.JOB_ID);
        }
        if (stopService && this.serviceIntent != null) {
            this.context.stopService(this.serviceIntent);
            this.serviceIntent = null;
        }
    }

    /**
     * Starts detection again where monitoring is on (Bluetooth back on, return to the
     * foreground).
     */
    void restartAiBeaconMonitoring() {
        restartAiBeaconDetection();
    }

    /**
     * Starts the scan, the ranging cycle and the contact upload when monitoring is on, the
     * service UUID is known, and the scan type allows it now.
     */
    void restartAiBeaconDetection() {
        SharedPreferences preferences = AIUtils.getSharedPreference(this.context);
        // Requires preferences, the isMonitoring flag and a stored service UUID. If any one is
        // missing, nothing starts and nothing already running is stopped.
        if (preferences == null || !preferences.getBoolean("isMonitoring", false)
                || preferences.getString("ServiceUUID", null) == null) {
            return;
        }
        // Only BACKGROUND blocks scan type 1; RETURNED_TO_FOREGROUND counts as foreground.
        if (this.aiBeaconScanOperationType == 1 && AIBeaconApplication.getAppStatus() == AIBeaconApplication.AppStatus.BACKGROUND) {
            return;
        }
        BluetoothManager bluetoothManager = this.context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        // If Bluetooth is missing or off, or permission is lacking, the call returns and leaves
        // any scan already running untouched.
        if (adapter == null || !adapter.isEnabled() || !AIBeaconPermissions.checkRequiredPermissions(this.context, 0)) {
            AILog.d("bluetooth is off or not permitted");
            return;
        }
        // Stops any earlier scan and cycle first. rangingHandler is replaced below, and callbacks
        // posted to the old handler cannot be removed through the new one, so skipping this would
        // leave two cycles running.
        stopCycleAiBeaconDetection();
        // iBeacon frames: Apple's company id and the type 0x02 0x15.
        ScanFilter filter = new ScanFilter.Builder().setManufacturerData(0x004C, new byte[] {0x02, 0x15}).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Results come as broadcasts to AIBeaconReceiver through the PendingIntent rather than as
        // callbacks on this object.
        adapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter), settings, scanIntent());
        this.rangingHandler = new Handler(Looper.getMainLooper());
        // The first cycle runs one RANGING_INTERVAL after the scan starts.
        this.rangingHandler.postDelayed(this.rangingCycle, AIBeaconManager.RANGING_INTERVAL);
        AIContactInfoManager.sharedInstance().startCollectionOfContactInfo();
    }

    /**
     * Stops the scan and the ranging cycle; the units seen stay until the cycle runs again.
     */
    void stopCycleAiBeaconDetection() {
        // Nulling the handler also ends a cycle that is already running, because range reposts
        // only while rangingHandler is set.
        if (this.rangingHandler != null) {
            this.rangingHandler.removeCallbacks(this.rangingCycle);
            this.rangingHandler = null;
        }
        BluetoothManager bluetoothManager = this.context != null ? this.context.getSystemService(BluetoothManager.class) : null;
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter != null && adapter.getBluetoothLeScanner() != null) {
            // stopScan needs a PendingIntent equal to the one the scan started with. scanIntent
            // rebuilds it with the same action, class and request code 0, which is what
            // PendingIntent equality compares.
            adapter.getBluetoothLeScanner().stopScan(scanIntent());
        }
    }

    private PendingIntent scanIntent() {
        Intent intent = new Intent("jp.co.bradavio.AIBeaconSDK.action.BLE_RECEIVED").setClass(this.context, AIBeaconReceiver.class);
        // FLAG_MUTABLE lets the system add the scan results to the broadcast intent.
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Starts AIBeaconService (in the foreground when the app is not); completion runs once the
     * service has started.
     */
    static void startAiBeaconService(final boolean isRestore, final AICallbacks.Callable completion) {
        AIBeaconManager manager = AIBeaconManager.instance;
        Context context = AIBeaconManager.getContext();
        // With no context, the completion is never queued and never runs.
        if (context == null) {
            return;
        }
        synchronized (manager.serviceRunCompletions) {
            // Queued before the start request, so the running service finds it. Several starts
            // before the service runs each queue their own completion.
            manager.serviceRunCompletions.add(completion);
        }
        Intent intent = new Intent(context, AIBeaconService.class).putExtra("isRestoreAiBeaconManager", isRestore);
        manager.serviceIntent = intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AIBeaconApplication.getAppStatus() == AIBeaconApplication.AppStatus.BACKGROUND) {
            // From Android O on, a background app must use startForegroundService; the preference
            // records that this start was one.
            AIUtils.getSharedPreference(context).edit().putBoolean("isForegroundService", true).commit();
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    void performAiBeaconServiceRunCompletion() {
        ArrayList<AICallbacks.Callable> completions;
        synchronized (this.serviceRunCompletions) {
            // The list is copied and cleared under the lock, then run outside it. A completion
            // that queues another start adds to the emptied list rather than the one being
            // iterated, and that new completion waits for the next run.
            completions = new ArrayList<>(this.serviceRunCompletions);
            this.serviceRunCompletions.clear();
        }
        for (AICallbacks.Callable completion : completions) {
            completion.call();
        }
    }

    /**
     * Reads one advertisement: an iBeacon frame of the service UUID enters its unit's region or
     * updates it, and is collected as a contact.
     */
    void bleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        SharedPreferences preferences = AIUtils.getSharedPreference(this.context);
        // Without a stored service UUID, the loop condition is false from the start and nothing is
        // parsed.
        String serviceUuid = preferences != null ? preferences.getString("ServiceUUID", null) : null;
        // AD structures: length, type, data; 0xFF is manufacturer data.
        for (int i = 0; serviceUuid != null && i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
            int end = i + (scanRecord[i] & 0xFF);
            // Keeps only manufacturer data whose length byte is 26 and which lies wholly inside
            // the record. The 26 bytes are type 1, company 2, the 0x02 0x15 prefix 2, UUID 16, id
            // 4 and power 1, so end = i + 26 is the index of the power byte.
            if (end >= scanRecord.length || (scanRecord[i + 1] & 0xFF) != 0xFF || end - i != 26
                    || scanRecord[i + 2] != 0x4C || scanRecord[i + 3] != 0x00 || scanRecord[i + 4] != 0x02 || scanRecord[i + 5] != 0x15) {
                continue;
            }
            StringBuilder uuid = new StringBuilder();
            // Bytes i+6 to i+21 are the 16 UUID bytes. After AIUtils.adjustUUID they are compared
            // with the stored UUID, ignoring case.
            for (int k = i + 6; k < i + 22; k++) {
                uuid.append(AIUtils.int2twoDigitHex(scanRecord[k]));
            }
            if (!AIUtils.adjustUUID(uuid.toString()).equalsIgnoreCase(serviceUuid)) {
                continue;
            }
            // The four bytes after the UUID (the iBeacon major and minor) form the unit id, so
            // units under one service UUID differ only in these bytes.
            String unitId = AIUtils.int2twoDigitHex(scanRecord[i + 22]) + AIUtils.int2twoDigitHex(scanRecord[i + 23])
                    + AIUtils.int2twoDigitHex(scanRecord[i + 24]) + AIUtils.int2twoDigitHex(scanRecord[i + 25]);
            // The power byte is signed, so 0xC5 arrives as -59.
            contact(unitId, rssi, scanRecord[i + 26]);
        }
    }

    private void contact(final String unitId, final int rssi, final int measuredPower) {
        // Reported times come from AIUtils.getUnixTime, while the exit check uses lastSeen in
        // elapsed realtime.
        long now = AIUtils.getUnixTime();
        AIContactInfo info;
        boolean entered = false;
        synchronized (this.units) {
            info = this.units.get(unitId);
            // Only the first sighting creates the entry and sets enteredTime, so stayedTime always
            // counts from that first sighting.
            if (info == null) {
                info = new AIContactInfo();
                info.unitId = unitId;
                info.enteredTime = now;
                this.units.put(unitId, info);
                entered = true;
            }
            // lastProximity takes the previous reading before it is overwritten. On the first
            // sighting it takes whatever a new AIContactInfo holds.
            info.lastProximity = info.proximity;
            info.proximity = AIBeaconManager.proximity(rssi, measuredPower);
            info.rssi = rssi;
            info.time = now;
            info.stayedTime = now - info.enteredTime;
            this.lastSeen.put(unitId, SystemClock.elapsedRealtime());
        }
        // Every sighting is collected. The enter event is posted to the main thread only for the
        // first sighting, after the lock is released.
        AIContactInfoManager.collectContactInfo(info.copy());
        if (entered) {
            AIUtils.performOnMainThread(new ManagerContactCallback(this, info.copy(), 0));
        }
    }

    /**
     * 1 immediate (under half a metre), 2 near (under 4 m), 3 far, from the free-space distance
     * that the signal and the measured power at 1 m give; 0 when unknown.
     */
    private static int proximity(final int rssi, final int measuredPower) {
        // A zero in either input means there is no usable value.
        if (rssi == 0 || measuredPower == 0) {
            return 0;
        }
        // With measured power -59: rssi -65 gives 10^(6/20) ≈ 2.0 m, near (2); rssi -50 gives
        // 10^(-9/20) ≈ 0.35 m, immediate (1); rssi -80 gives 10^(21/20) ≈ 11.2 m, far (3).
        double metres = Math.pow(10.0, (measuredPower - rssi) / 20.0);
        return metres < 0.5 ? 1 : metres < 4.0 ? 2 : 3;
    }

    /**
     * One ranging cycle: units not seen for EXIT_TIMEOUT exit, those in range are reported.
     */
    private void range() {
        ArrayList<AIContactInfo> exited = new ArrayList<>();
        synchronized (this.units) {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Map.Entry<String, AIContactInfo>> it = this.units.entrySet().iterator(); it.hasNext();) {
                AIContactInfo info = it.next().getValue();
                // Removes a unit once its last sighting is 10 s or more old. For example, a unit
                // last seen at 5000 ms elapsed exits at the first cycle at 15000 ms or later.
                // exitedTime and stayedTime use Unix time.
                if (now - this.lastSeen.get(info.unitId) >= AIBeaconManager.EXIT_TIMEOUT) {
                    info.exitedTime = AIUtils.getUnixTime();
                    info.stayedTime = info.exitedTime - info.enteredTime;
                    exited.add(info);
                    this.lastSeen.remove(info.unitId);
                    it.remove();
                }
            }
        }
        for (AIContactInfo info : exited) {
            // range runs on the main looper and outside the units lock, so exit callbacks are
            // called directly rather than posted.
            new ManagerContactCallback(this, info, 1).call();
        }
        if (numberOfAiBeacons() > 0) {
            // Runs only while at least one unit is in range.
            new ManagerErrorHandler(this, 1).call();
        }
        // Reposts only while rangingHandler is set; stopCycleAiBeaconDetection nulls it, and that
        // ends the cycle.
        if (this.rangingHandler != null) {
            this.rangingHandler.postDelayed(this.rangingCycle, AIBeaconManager.RANGING_INTERVAL);
        }
    }

    public int numberOfAiBeacons() {
        synchronized (this.units) {
            return this.units.size();
        }
    }

    public AIContactInfo[] aiBeacons() {
        // Entries come in the order the units first entered, and each slot holds the result of
        // info.copy().
        synchronized (this.units) {
            AIContactInfo[] beacons = new AIContactInfo[this.units.size()];
            int i = 0;
            for (AIContactInfo info : this.units.values()) {
                beacons[i++] = info.copy();
            }
            return beacons;
        }
    }

    static void notifyEnteredRegion(final AIBeaconManager manager, final AIContactInfo info) {
        if (manager.listener != null) {
            manager.listener.didEnterRegionOfAiBeacon(info);
        }
        // The inquiry follows the enter event whether or not a listener is set.
        AIBeaconManager.inquireContactNotification(manager, info);
    }

    static void notifyExitedRegion(final AIBeaconManager manager, final AIContactInfo info) {
        if (manager.listener != null) {
            manager.listener.didExitRegionOfAiBeacon(info);
        }
    }

    static void notifyRangedAiBeacons(final AIBeaconManager manager) {
        if (manager.listener != null) {
            // The listener gets a new ArrayList built from aiBeacons, so changing that list leaves
            // units untouched.
            manager.listener.didRangeAiBeacons(new ArrayList<>(Arrays.asList(manager.aiBeacons())));
        }
    }

    // notifications

    /** Marks the intent of a tapped notification bar entry; its other extras say what to show. */
    static final String EXTRA_NOTIFICATION = "jp.co.bradavio.AIBeaconSDK.notification";
    static final String NOTIFICATION_CHANNEL_ID = "aibeacon_notification";

    /**
     * Called as the activity that setNotificationOpenActivityName names resumes: the intent of a
     * tapped notification shows its detail once (a push's is fetched from the server first).
     */
    public void onResume(final Intent intent) {
        // Only intents marked by showNotificationBar are handled. Removing the mark means that
        // resuming again with the same intent does nothing.
        if (intent == null || !intent.getBooleanExtra(AIBeaconManager.EXTRA_NOTIFICATION, false)) {
            return;
        }
        intent.removeExtra(AIBeaconManager.EXTRA_NOTIFICATION);
        // An intent with a placeId first fetches the push detail; other intents show their extras
        // in the notification window as they are.
        if (intent.hasExtra("placeId")) {
            getNotificationDetail(intent.getStringExtra("placeId"), intent.getIntExtra("num", 0));
        } else {
            Context context = AIBeaconManager.getApplicationContext();
            context.startActivity(AINotificationWindow.createIntent(context, intent.getExtras()));
        }
    }

    /**
     * Fetches a push's detail: the place id is the message id, num its build number.
     */
    void getNotificationDetail(final String placeId, final int num) {
        // placeId is parsed with 0 as the fallback given to stringToInt; the answer arrives
        // asynchronously through ManagerErrorHandler.
        AIAPIRequest.getPushNotificationDetail(AIUtils.stringToInt(placeId, 0), num, new ManagerErrorHandler(this, 0));
    }

    static void onNotificationDetailReceived(final AIBeaconManager manager, final HashMap json, final Error error) {
        // A failed request, a missing body or a body with an error key is only logged, and only
        // while debugging. When there is no Error object, "api error" is logged instead.
        if (error != null || json == null || json.containsKey("error")) {
            logResult("getNotificationDetail", error != null ? error : new Error("api error"));
            return;
        }
        AIBeaconManager.receiveNotification(manager, new AINotificationData(json));
    }

    /**
     * Entering a unit's region asks the listener whether to ask the server for the unit's
     * notification.
     */
    private static void inquireContactNotification(final AIBeaconManager manager, final AIContactInfo info) {
        // Without a listener the inquiry always happens; a listener that returns false skips it.
        if (manager.listener != null && !manager.listener.shouldContactNotificationInquiry(info)) {
            return;
        }
        AIAPIRequest.sendContactInfo(info, new ManagerResultCallback(
                succeeded -> logResult("contact notification inquiry", succeeded ? null : new Error("not answered")), manager, info));
    }

    static void onContactInfoSent(final AICallbacks.WithBoolean isSucceeded, final AIBeaconManager manager,
            final AIContactInfo contactInfo, final HashMap json, final Error error) {
        // A notification key in the answer is shown even when the answer counts as failed on the
        // line below.
        HashMap<String, Object> notification = json != null ? AIUtils.objectToHashMap(json.get("notification")) : null;
        if (notification != null) {
            AIBeaconManager.receiveNotification(manager, new AINotificationData(notification));
        }
        // Success means no error, a body present and no error key in it; the result goes to the
        // logging lambda from inquireContactNotification.
        isSucceeded.call(error == null && json != null && !json.containsKey("error"));
    }

    /**
     * A notification the listener takes: the window in the foreground (where the listener lets
     * it show), the notification bar in the background.
     */
    private static void receiveNotification(final AIBeaconManager manager, final AINotificationData data) {
        // Without a listener every notification is taken; false from willReceiveNotification drops
        // it.
        if (manager.listener != null && !manager.listener.willReceiveNotification(data)) {
            return;
        }
        Context context = AIBeaconManager.getApplicationContext();
        Bundle options = data.toBundle();
        // Only BACKGROUND goes to the bar. FOREGROUND and RETURNED_TO_FOREGROUND use the window,
        // which willShowNotificationMessage can suppress.
        if (AIBeaconApplication.getAppStatus() == AIBeaconApplication.AppStatus.BACKGROUND) {
            // The icon id travels in the bundle because showNotificationBar reads it from there,
            // defaulting to 0.
            AIUtils.putToBundle(options, "smallIconId", manager.notificationSmallIconId);
            AIBeaconManager.showNotificationBar(context, options);
        } else if (manager.listener == null || manager.listener.willShowNotificationMessage(data)) {
            context.startActivity(AINotificationWindow.createIntent(context, options));
        }
    }

    /**
     * Shows title and message in the notification bar; tapping opens the activity named by
     * setNotificationOpenActivityName (else the launcher's) with the options as extras.
     */
    static void showNotificationBar(final Context context, final Bundle options) {
        String activityName = AIBeaconManager.instance.notificationOpenActivityName;
        // Without a named activity, the launcher's intent is used. Tapping brings the
        // EXTRA_NOTIFICATION mark to that activity, where onResume checks it.
        Intent intent = activityName != null ? new Intent().setClassName(context, activityName)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtras(options).putExtra(AIBeaconManager.EXTRA_NOTIFICATION, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The current time modulo Integer.MAX_VALUE is a non-negative int, used as both the
        // request code and the notification id. Notifications shown in different milliseconds
        // therefore neither replace each other nor share a PendingIntent.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Runs on every show; creating a channel that already exists does not add a second one.
        AIBeaconManager.createNotificationChannel(context, AIBeaconManager.NOTIFICATION_CHANNEL_ID, "通知");
        context.getSystemService(NotificationManager.class).notify(id, AIBeaconManager.createNotification(context,
                options.getString("title", ""), options.getString("message", ""), options.getInt("smallIconId", 0),
                null, contentIntent, AIBeaconManager.NOTIFICATION_CHANNEL_ID));
    }

    static void createNotificationChannel(final Context context, final String channelId, final String channelName) {
        // Channels exist only from Android O on; before that this does nothing, and
        // createNotification builds without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    static Notification createNotification(final Context context, final String title, final String text,
            final int smallIcon, final Bitmap largeIcon, final PendingIntent contentIntent, final String channelId) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        // setAutoCancel removes the entry when it is tapped, and the time shown is the moment the
        // notification is built.
        builder.setContentTitle(title).setContentText(text).setSmallIcon(smallIcon)
                .setContentIntent(contentIntent).setAutoCancel(true).setWhen(System.currentTimeMillis());
        return builder.build();
    }
}
