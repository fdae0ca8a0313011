/*
 * Exposes the beacon SDK to JavaScript as named methods that the constructor registers with the
 * ApiExecutor base. Each handler parses its JSON arguments, checks that the shared manager exists,
 * calls it, and replies through callJavaScript or reportError. All SDK state lives in the
 * process-wide AIBeaconManagerProxy singleton. This object joins it by taking the proxy's weak
 * listener slot, so region, ranging and registration events reach the listener methods at the end
 * and are pushed to JavaScript as named events. Every handler except getSdkVersion and
 * isInitialized reports error 3 until init has run. Service registration replies are deferred
 * through pendingCallbackId.
 */
package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import jp.co.bradavio.AIBeaconSDK.AIBeaconListener;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManagerInitOption;
import jp.co.bradavio.AIBeaconSDK.AIContactInfo;
import jp.co.bradavio.AIBeaconSDK.AINotificationData;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiError;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class AIBeacon extends ApiExecutor implements AIBeaconListener {
    /**
     * AIBeaconサービス登録の反映がすぐに行われない場合に、コールバックを登録する用
     */
    public String pendingCallbackId;
    /**
     * The same singleton for every AIBeacon, so the manager and the notification flags outlive
     * this object and are shared with any later instance.
     */
    public final AIBeaconManagerProxy managerProxy;

    /**
     * Taking over the proxy's listener slot means events go only to the most recently constructed
     * AIBeacon, and an earlier instance stops receiving them. The slot is weak, so the proxy does
     * not keep this object alive.
     */
    public AIBeacon(Context context) {
        super(context);
        managerProxy = AIBeaconManagerProxy.InstanceHolder.instance;
        managerProxy.listenerRef = new WeakReference<>(this);
        ArrayList<String> permissionList = new ArrayList<>();
        // The permissions depend on the API level. Below 29 the list stays empty. On 29 it holds
        // fine, coarse and background location. On 30 it holds fine and coarse only. On 31 and
        // above it holds fine, coarse and BLUETOOTH_SCAN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                // Android 10のみ必要、あとは不要
                permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        String[] permissionArray = new String[permissionList.size()];
        permissionList.toArray(permissionArray);

        registerNoArgMethod("getSdkVersion", this::getSdkVersion); // このAPIはAIBeacon.init()の前でも呼べる
        registerNoArgMethod("isInitialized", this::isInitialized);
        registerObjectArgsMethod("init", this::init);
        registerObjectArgsMethod("registerService", this::registerService);
        registerNoArgMethod("isDebugEnabled", this::isDebugEnabled);
        registerObjectArgsMethod("setDebugEnabled", this::setDebugEnabled);
        registerNoArgMethod("getNumberOfAiBeacons", this::getNumberOfAiBeacons);
        registerNoArgMethod("getAiBeacons", this::getAiBeacons);
        registerNoArgMethod("requestTracking", this::requestTracking);
        registerObjectArgsMethod("setCustomParameter", this::setCustomParameter);
        registerObjectArgsMethod("setCustomParameters", this::setCustomParameters);
        registerObjectArgsMethod("setPushNotificationEnabled", this::setPushNotificationEnabled);
        registerObjectArgsMethod("setServerTransmissionCycleForContactInfo", this::setServerTransmissionCycleForContactInfo);
        // Monitoring start is registered through its own method together with the permission
        // array; the other handlers take no permission list.
        registerAiBeaconMonitoring(this::startAiBeaconMonitoring, permissionArray);
        registerNoArgMethod("stopAiBeaconMonitoring", this::stopAiBeaconMonitoring);
        registerNoArgMethod("restartGlobalNotification", this::restartGlobalNotification);
        registerObjectArgsMethod("stopGlobalNotification", this::stopGlobalNotification);
        registerNoArgMethod("getContactNotificationInquiryEnabled", this::getContactNotificationInquiryEnabled);
        registerObjectArgsMethod("setContactNotificationInquiryEnabled", this::setContactNotificationInquiryEnabled);
        registerNoArgMethod("getShowNotificationMessageEnabled", this::getShowNotificationMessageEnabled);
        registerObjectArgsMethod("setShowNotificationMessageEnabled", this::setShowNotificationMessageEnabled);
        registerNoArgMethod("getReceiveNotificationEnabled", this::getReceiveNotificationEnabled);
        registerObjectArgsMethod("setReceiveNotificationEnabled", this::setReceiveNotificationEnabled);
    }

    // reportErrorのエラー種別: 1 = 引数の解析失敗, 3 = 未初期化
    private void getSdkVersion(String callbackId) {
        // The version is read from the SDK's shared instance rather than the proxy's manager,
        // which is why this works before init.
        callJavaScript(
            callbackId,
            AIBeaconManager.sharedInstance().sdkVersion()
        );
    }

    /**
     * True once initManager has run in this process, whether or not service registration has
     * finished yet.
     */
    private void isInitialized(String callbackId) {
        callJavaScript(
            callbackId,
            managerProxy.isManagerInitialized()
        );
    }

    /**
     * Reads the required appId and apiKey and the optional settings from param.options. It builds
     * the SDK option map from only the settings that were given, then initializes the manager
     * through the proxy. A missing required value, a wrong type or an unsupported
     * scanOperationType ends in error 1 before the manager is touched. Calling init again runs
     * initManager again and replaces the proxy's manager.
     */
    private void init(String callbackId, JSONObject param) {
        final String appId;
        final String apiKey;
        final Integer _scanOperationType;
        final Boolean _autoServiceRegistrationEnabled;
        final Boolean _debugEnabled;
        final Boolean _pushNotificationEnabled;
        try {
            // Required values use get() and optional ones use orNull(); any failure from either
            // lands in the catch and becomes error 1.
            JSONObject optionParam = JSONUtilities.getJSONObject("options", param).get();
            appId = JSONUtilities.getString("appId", optionParam).get();
            apiKey = JSONUtilities.getString("apiKey", optionParam).get();
            _scanOperationType = JSONUtilities.getInteger("scanOperationType", optionParam).orNull();
            _autoServiceRegistrationEnabled = JSONUtilities.getBoolean("autoServiceRegistrationEnabled", optionParam).orNull();
            _debugEnabled = JSONUtilities.getBoolean("debugEnabled", optionParam).orNull();
            _pushNotificationEnabled = JSONUtilities.getBoolean("pushNotificationEnabled", optionParam).orNull();
            // 以下のオプションは値を使わず、型の検証のみ行う
            JSONUtilities.getBoolean("bluetoothMonitoringEnabled", optionParam).orNull();
            JSONUtilities.getBoolean("showBluetoothPowerAlert", optionParam).orNull();
            JSONUtilities.getBoolean("trackingDescriptionDialogEnabled", optionParam).orNull();
        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        HashMap<String, Object> options = new HashMap<>();
        if (_scanOperationType != null) {
            // Only 0 and 1 pass. For example, scanOperationType 2 reports error 1 and returns,
            // leaving any earlier manager as it was.
            switch (_scanOperationType) {
                case 0:
                    options.put(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType, 0);
                    break;
                case 1:
                    options.put(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType, 1);
                    break;
                default:
                    reportError(1, callbackId);
                    return;
            }
        }
        if (_autoServiceRegistrationEnabled != null) {
            options.put(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled, _autoServiceRegistrationEnabled);
        }
        if (_debugEnabled != null) {
            options.put(AIBeaconManagerInitOption.Keys.DebugEnabled, _debugEnabled);
        }
        if (_pushNotificationEnabled != null) {
            options.put(AIBeaconManagerInitOption.Keys.PushNotificationEnabled, _pushNotificationEnabled);
        }

        // With automatic registration on, the reply to init waits for registerServiceSucceeded or
        // registerServiceFailed. Otherwise any callback still waiting from an earlier call is
        // discarded and will never be answered.
        if (_autoServiceRegistrationEnabled != null && _autoServiceRegistrationEnabled) {
            pendingCallbackId = callbackId;
        } else {
            pendingCallbackId = null;
        }
        // pendingCallbackId is set before this call so that a registration result arriving during
        // or after initialization finds it.
        managerProxy.initManager(context, appId, apiKey, options);
        // Without automatic registration the reply goes out with no value as soon as initManager
        // returns.
        if (_autoServiceRegistrationEnabled == null || !_autoServiceRegistrationEnabled) {
            callJavaScript(
                callbackId
            );
        }
    }

    /**
     * Requires an initialized manager. registrationToken is optional: when present it is passed to
     * the SDK, otherwise the no-argument overload is used. The JavaScript reply is sent not here
     * but by registerServiceSucceeded or registerServiceFailed.
     */
    private void registerService(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final String registrationToken;
        try {
            JSONObject optionParam = JSONUtilities.getJSONObject("options", param).get();
            registrationToken = JSONUtilities.getString("registrationToken", optionParam).orNull();
        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        // This overwrites any callback still pending, so when two registrations overlap only the
        // later caller gets the result.
        pendingCallbackId = callbackId;

        if (registrationToken != null) {
            AIBeaconManager manager = managerProxy.manager;
            if (manager != null)
                manager.registerService(registrationToken);
        } else {
            AIBeaconManager manager = managerProxy.manager;
            if (manager != null)
                manager.registerService();
        }
    }

    private void isDebugEnabled(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        // The shared field is read once into a local. A null manager reads as false here, and as 0
        // or an empty list in the getters below.
        AIBeaconManager manager = managerProxy.manager;
        callJavaScript(
            callbackId,
            manager != null && manager.isDebugEnabled()
        );
    }

    /**
     * Unlike the debugEnabled init option, this change is not saved through ApiManager; only the
     * live manager is updated.
     */
    private void setDebugEnabled(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final boolean debugEnabled;
        try {
            debugEnabled = JSONUtilities.getBoolean("enabled", param).get();

        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        AIBeaconManager manager = managerProxy.manager;
        if (manager != null)
            manager.setDebugEnabled(debugEnabled);
        callJavaScript(
            callbackId
        );
    }

    private void getNumberOfAiBeacons(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        AIBeaconManager manager = managerProxy.manager;
        callJavaScript(
            callbackId,
            manager != null ? manager.numberOfAiBeacons() : 0
        );
    }

    /**
     * Replies with a list holding one map per beacon, built by contactInfoToMap; with no beacons
     * the list is empty.
     */
    private void getAiBeacons(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        AIContactInfo[] beacons;
        AIBeaconManager manager = managerProxy.manager;
        if (manager != null) {
            beacons = manager.aiBeacons();
        } else {
            beacons = new AIContactInfo[0];
        }
        ArrayList<HashMap> array = new ArrayList<>();
        for (AIContactInfo beacon : beacons) {
            array.add(contactInfoToMap(beacon));
        }

        callJavaScript(
            callbackId,
            array
        );
    }

    /**
     * Does nothing beyond the initialization check and an empty reply, so callers get success
     * whenever init has run.
     */
    private void requestTracking(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }

        callJavaScript(
            callbackId
        );
    }

    private void setCustomParameter(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final String key;
        final Object value;
        try {
            key = JSONUtilities.getString("key", param).get();
            // The value keeps whatever JSON type it has and is passed on unchanged. A missing
            // value key makes JSONObject.get throw JSONException, which is reported as error 1.
            value = param.get("value");
        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        AIBeaconManager manager = managerProxy.manager;
        if (manager != null)
            manager.setCustomParameter(key, value);
        callJavaScript(
            callbackId
        );
    }

    private void setCustomParameters(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final Map<String, Object> _params;
        try {
            // The whole argument object, not a nested key, is converted and handed to the SDK as
            // the parameter map.
            _params = JSONUtilities.toMap(param).get();
        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        AIBeaconManager manager = managerProxy.manager;
        if (manager != null)
            manager.setCustomParameters(_params);
        callJavaScript(
            callbackId
        );
    }

    private void setPushNotificationEnabled(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final boolean enabled;
        try {
            enabled = JSONUtilities.getBoolean("enabled", param).get();

        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }
        AIBeaconManager manager = managerProxy.manager;
        if (manager != null)
            manager.setPushNotificationEnabled(enabled);
        callJavaScript(
            callbackId
        );
    }

    private void setServerTransmissionCycleForContactInfo(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final int secsPerServerTransmission;
        try {
            // The seconds value is passed to the SDK as given, with no range check here.
            secsPerServerTransmission = JSONUtilities.getInteger("seconds", param).get();
        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        AIBeaconManager manager = managerProxy.manager;
        if (manager != null)
            manager.setServerTransmissionCycleForContactInfo(secsPerServerTransmission);
        callJavaScript(
            callbackId
        );
    }

    private void startAiBeaconMonitoring(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }

        // Start and stop share AIBeaconMonitorTask on the UI thread; start passes 1 and stop
        // passes 0. This method sends no reply itself, so the callbackId goes to the task.
        runOnUiThread(new AIBeaconMonitorTask(this, callbackId, 1));
    }

    private void stopAiBeaconMonitoring(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }

        runOnUiThread(new AIBeaconMonitorTask(this, callbackId, 0));
    }

    private void restartGlobalNotification(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }

        AIBeaconManager manager = managerProxy.manager;
        if (manager != null)
            manager.restartGlobalNotification();
        callJavaScript(
            callbackId
        );
    }

    private void stopGlobalNotification(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final long timeInterval;
        try {
            // timeInterval is read as a long and passed to the SDK without range checks.
            timeInterval = JSONUtilities.getLong("timeInterval", param).get();
        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        AIBeaconManager manager = managerProxy.manager;
        if (manager != null)
            manager.stopGlobalNotification(timeInterval);
        callJavaScript(
            callbackId
        );
    }

    /**
     * The three notification flags live on the proxy, not on the SDK manager. The proxy returns
     * them when the SDK asks whether to inquire, show or receive, and they start as true.
     */
    private void getContactNotificationInquiryEnabled(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }

        callJavaScript(
            callbackId,
            managerProxy.contactNotificationInquiryEnabled
        );
    }

    private void setContactNotificationInquiryEnabled(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final boolean enabled;
        try {
            enabled = JSONUtilities.getBoolean("enabled", param).get();

        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        // Takes effect at the SDK's next query to the proxy; nothing is sent to the SDK now.
        managerProxy.contactNotificationInquiryEnabled = enabled;
        callJavaScript(
            callbackId
        );
    }

    private void getShowNotificationMessageEnabled(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }

        callJavaScript(
            callbackId,
            managerProxy.showNotificationMessageEnabled
        );
    }

    private void setShowNotificationMessageEnabled(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final boolean enabled;
        try {
            enabled = JSONUtilities.getBoolean("enabled", param).get();

        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        managerProxy.showNotificationMessageEnabled = enabled;
        callJavaScript(
            callbackId
        );
    }

    private void getReceiveNotificationEnabled(String callbackId) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }

        callJavaScript(
            callbackId,
            managerProxy.receiveNotificationEnabled
        );
    }

    private void setReceiveNotificationEnabled(String callbackId, JSONObject param) {
        if (!managerProxy.isManagerInitialized()) {
            reportError(3, callbackId);
            return;
        }
        final boolean enabled;
        try {
            enabled = JSONUtilities.getBoolean("enabled", param).get();

        } catch (JSONException | NoSuchElementException e) {
            reportError(1, callbackId);
            return;
        }

        managerProxy.receiveNotificationEnabled = enabled;
        callJavaScript(
            callbackId
        );
    }

    /**
     * Converts one contact record into the map used in every reply and event. The map holds
     * enteredTime, exitedTime, lastProximity, proximity, rssi, stayedTime and unitId, each as the
     * SDK returns it. A null argument would throw, so the single-beacon event handlers test for
     * null first.
     */
    public static HashMap contactInfoToMap(AIContactInfo beacon) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("enteredTime", beacon.enteredTime());
        map.put("exitedTime", beacon.exitedTime());
        map.put("lastProximity", beacon.lastProximity());
        map.put("proximity", beacon.proximity());
        map.put("rssi", beacon.rssi());
        map.put("stayedTime", beacon.stayedTime());
        map.put("unitId", beacon.unitId());
        return map;
    }

    @Override
    public final void didEnterRegionOfAiBeacon(AIContactInfo info) {
        HashMap<String, Object> map = new HashMap<>();
        // A null contact record becomes an explicit null under the aiBeacon key rather than a
        // missing key.
        map.put("aiBeacon", (info != null) ? contactInfoToMap(info) : null);
        callJavaScriptWithResult(
                "didEnterRegionOfAiBeacon",
                map
        );
    }

    @Override
    public final void didExitRegionOfAiBeacon(AIContactInfo info) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("aiBeacon", (info != null) ? contactInfoToMap(info) : null);
        callJavaScriptWithResult(
                "didExitRegionOfAiBeacon",
                map
        );
    }

    /**
     * The proxy answers these three queries from its own flags and does not forward them here, so
     * these constant answers are not what the SDK receives through the proxy.
     */
    @Override
    public boolean shouldContactNotificationInquiry(AIContactInfo info) {
        return true;
    }

    @Override
    public boolean willShowNotificationMessage(AINotificationData info) {
        return true;
    }

    @Override
    public boolean willReceiveNotification(AINotificationData info) {
        return true;
    }

    @Override
    public void didRangeAiBeacons(ArrayList<AIContactInfo> beaconList) {
        // A null list from the SDK is sent as aiBeacons: null, while an empty list is sent as an
        // empty array.
        ArrayList<HashMap> array = null;
        if (beaconList != null) {
            array = new ArrayList<>();
            for (AIContactInfo beacon : beaconList) {
                array.add(contactInfoToMap(beacon));
            }
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("aiBeacons", array);
        callJavaScriptWithResult(
            "didRangeAiBeacons",
            map
        );
    }

    /**
     * Fails the held callback with ApiError code 1000 and the SDK's reason. With nothing pending,
     * as after init without automatic registration, the failure is not reported to JavaScript.
     */
    @Override
    public void registerServiceFailed(String reason) {
        String callbackId = pendingCallbackId;
        if (callbackId != null) {
            invokeCallback(
                callbackId,
                new ApiError(1000, reason)
            );
        }
        // Cleared in every case so that a later registration result cannot answer a callback that
        // already got its reply.
        pendingCallbackId = null;
    }

    @Override
    public void registerServiceSucceeded() {
        // Success answers the held callback with an empty reply, the same reply a non-deferred
        // init gives.
        String callbackId = pendingCallbackId;
        if (callbackId != null) {
            callJavaScript(
                callbackId
            );
        }
        pendingCallbackId = null;
    }
}
