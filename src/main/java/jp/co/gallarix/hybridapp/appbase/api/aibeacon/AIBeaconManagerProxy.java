/*
 * Process-wide holder of the beacon SDK manager, created lazily through InstanceHolder on first
 * use. initManager builds the manager, makes this object its listener and saves the init values
 * through ApiManager; until it runs, isManagerInitialized is false. Enter, exit, ranging and
 * registration events are forwarded to the listener in listenerRef. They are dropped when that
 * slot is empty or its object has been collected. The three notification queries are answered from
 * the public flags, which default to true and are set by the JavaScript-facing code.
 */
package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bradavio.AIBeaconSDK.AIBeaconListener;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManagerInitOption;
import jp.co.bradavio.AIBeaconSDK.AIContactInfo;
import jp.co.bradavio.AIBeaconSDK.AINotificationData;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

class AIBeaconManagerProxy implements AIBeaconListener {
    /**
     * The nested holder gives lazy creation through class initialization, which the JVM runs once:
     * the instance is built the first time InstanceHolder.instance is read.
     */
    public static final class InstanceHolder {
        public static final AIBeaconManagerProxy instance = new AIBeaconManagerProxy();
    }

    /**
     * Null until initManager runs; isManagerInitialized and every caller treat null as not
     * initialized.
     */
    public AIBeaconManager manager;
    /**
     * リスナーは弱参照で保持する
     */
    public WeakReference<AIBeaconListener> listenerRef;
    /**
     * 通知関連のコールバックが返す値
     */
    public boolean contactNotificationInquiryEnabled;
    public boolean showNotificationMessageEnabled;
    public boolean receiveNotificationEnabled;

    /**
     * All three notification answers start as true and keep their values for the life of the
     * process, since the instance is a singleton.
     */
    public AIBeaconManagerProxy() {
        listenerRef = null;
        contactNotificationInquiryEnabled = true;
        showNotificationMessageEnabled = true;
        receiveNotificationEnabled = true;
    }

    /**
     * Each call builds a new manager and replaces the field. It then registers this proxy as the
     * listener, points notification taps at BaseActivity, and sets the small icon when that
     * resource exists.
     */
    public final void initManager(Context context, String appId, String apiKey, HashMap<String, Object> initOptions) {
        manager = AIBeaconManager.init(
            context,
            appId,
            apiKey,
            initOptions
        );
        manager.setListener(this);
        manager.setNotificationOpenActivityName(BaseActivity.class.getName());

        // ic_notificationのリソース名がある場合にはResourceIDを入れ込む
        int id = context.getResources().getIdentifier("ic_notification", "mipmap", context.getPackageName());
        // getIdentifier returns 0 when the resource is missing, and in that case no icon id is
        // set.
        if (id != 0) {
            manager.setNotificationSmallIconId(id);
        }

        // Managerが使える状態の時に保存しておく
        ApiManager.getInstance().setSavedString(context, "app_id", appId);
        ApiManager.getInstance().setSavedString(context, "api_key", apiKey);
        // The scan type is saved as a word: 0 as always and 1 as when_in_use. Any other value, or
        // none, writes nothing, so an earlier saved value stays.
        Object _scanOperationType = initOptions.get(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType);
        if (_scanOperationType instanceof Integer) {
            switch ((Integer)_scanOperationType) {
                case 0:
                    ApiManager.getInstance().setSavedString(context, "init_option_scan_operation_type", "always");
                    break;
                case 1:
                    ApiManager.getInstance().setSavedString(context, "init_option_scan_operation_type", "when_in_use");
                    break;
            }
        }
        Object _autoServiceRegistrationEnabled = initOptions.get(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled);
        // Booleans are saved only when present in the map, so an option left out of init keeps the
        // value stored by an earlier init.
        if (_autoServiceRegistrationEnabled instanceof Boolean) {
            ApiManager.getInstance().setSavedBoolean(context, "init_option_auto_registration_enabled", (Boolean)_autoServiceRegistrationEnabled);
        }
        Object _debugEnabled = initOptions.get(AIBeaconManagerInitOption.Keys.DebugEnabled);
        if (_debugEnabled instanceof Boolean) {
            ApiManager.getInstance().setSavedBoolean(context, "debug_enabled", (Boolean)_debugEnabled);
        }
        Object _pushNotificationEnabled = initOptions.get(AIBeaconManagerInitOption.Keys.PushNotificationEnabled);
        if (_pushNotificationEnabled instanceof Boolean) {
            ApiManager.getInstance().setSavedBoolean(context, "push_notification_enabled", (Boolean)_pushNotificationEnabled);
        }
    }

    public final boolean isManagerInitialized() {
        return manager != null;
    }

    @Override
    public final void didEnterRegionOfAiBeacon(AIContactInfo info) {
        // A null slot, or a reference whose object was collected, drops the event without error.
        if(listenerRef!=null) {
            AIBeaconListener listener = listenerRef.get(); // NOTE: 参照が消えている場合にはnullが返る
            if (listener != null)
                listener.didEnterRegionOfAiBeacon(info);
        }
    }

    @Override
    public final void didExitRegionOfAiBeacon(AIContactInfo info) {
        if(listenerRef!=null) {
            AIBeaconListener listener = listenerRef.get(); // NOTE: 参照が消えている場合にはnullが返る
            if (listener != null)
                listener.didExitRegionOfAiBeacon(info);
        }
    }

    @Override
    public boolean shouldContactNotificationInquiry(AIContactInfo info) {
        return contactNotificationInquiryEnabled;
    }

    @Override
    public boolean willShowNotificationMessage(AINotificationData info) {
        return showNotificationMessageEnabled;
    }

    @Override
    public boolean willReceiveNotification(AINotificationData info) {
        return receiveNotificationEnabled;
    }

    @Override
    public final void didRangeAiBeacons(ArrayList<AIContactInfo> beaconList) {
        if(listenerRef!=null) {
            AIBeaconListener listener = listenerRef.get(); // NOTE: 参照が消えている場合にはnullが返る
            if (listener != null)
                listener.didRangeAiBeacons(beaconList);
        }
    }

    @Override
    public final void registerServiceFailed(String reason) {
        if(listenerRef!=null) {
            AIBeaconListener listener = listenerRef.get(); // NOTE: 参照が消えている場合にはnullが返る
            if (listener != null)
                listener.registerServiceFailed(reason);
        }
    }

    @Override
    public final void registerServiceSucceeded() {
        if(listenerRef!=null) {
            AIBeaconListener listener = listenerRef.get(); // NOTE: 参照が消えている場合にはnullが返る
            if (listener != null)
                listener.registerServiceSucceeded();
        }
    }
}
