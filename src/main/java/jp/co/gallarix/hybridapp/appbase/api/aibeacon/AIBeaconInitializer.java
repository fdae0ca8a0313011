/*
 * Sets up the AIBeacon SDK when the application is created and forwards each activity resume to
 * it. It first calls AIBeaconApplication.setup, then reads the app ID and API key from the
 * preferences returned by ApiManager.getPreferences. It stops there unless both values are
 * present. Otherwise it builds an options map from any saved scan, registration, debug and push
 * settings and hands everything to the proxy's initManager. On resume it passes the activity's
 * intent to the SDK's shared manager.
 */
package jp.co.gallarix.hybridapp.appbase.api.aibeacon;

import android.content.SharedPreferences;

import java.util.HashMap;

import jp.co.bradavio.AIBeaconSDK.AIBeaconApplication;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager;
import jp.co.bradavio.AIBeaconSDK.AIBeaconManagerInitOption;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

public final class AIBeaconInitializer implements ApiClassSpec.OnApplicationCreate, AIBeaconResumeHandler {

    @Override
    public void create(BaseApplication application) {
        // The proxy is fetched before setup but used only in the last step. The early return below
        // skips it, while setup has already run by then.
        AIBeaconManagerProxy proxy = AIBeaconManagerProxy.InstanceHolder.instance;
        AIBeaconApplication.setup(application);

        // ①会員IDとAPIキーを取得
        ApiManager.getInstance();
        String appId = null;
        SharedPreferences appIdPreferences = ApiManager.getPreferences(application);
        if (appIdPreferences != null) {
            appId = appIdPreferences.getString("app_id", null);
        }
        String apiKey = null;
        SharedPreferences apiKeyPreferences = ApiManager.getPreferences(application);
        if (apiKeyPreferences != null) {
            apiKey = apiKeyPreferences.getString("api_key", null);
        }
        // With either credential missing, no options are read and initManager is never called.
        if (appId == null || apiKey == null) {
            // 会員ID または APIキーが null つまり設定がされていない場合は処理を行わない
            return;
        }

        // ② 初期化オプションを作成
        HashMap initOptions = new HashMap<>();
        SharedPreferences scanTypePreferences = ApiManager.getPreferences(application);
        String initOptionScanOperationType = null;
        if (scanTypePreferences != null) {
            initOptionScanOperationType = scanTypePreferences.getString("init_option_scan_operation_type", null);
        }
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (initOptionScanOperationType != null) {
            // "always" maps to 0 and "when_in_use" maps to 1. Any other string adds no scan-type
            // key.
            switch (initOptionScanOperationType) {
                case "always":
                    initOptions.put(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType, 0);
                    break;
                case "when_in_use":
                    initOptions.put(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType, 1);
                    break;
            }
        }
        // A null result means the flag was not saved, so the key is left out. The same rule holds
        // for the two flags below.
        Boolean initOptionAutoRegistrationEnabled = ApiManager.getSavedBoolean(application, "init_option_auto_registration_enabled");
        if (initOptionAutoRegistrationEnabled != null) {
            initOptions.put(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled, initOptionAutoRegistrationEnabled);
        }
        Boolean debugEnabled = ApiManager.getSavedBoolean(application, "debug_enabled");
        if (debugEnabled != null) {
            initOptions.put(AIBeaconManagerInitOption.Keys.DebugEnabled, debugEnabled);
        }
        Boolean pushNotificationEnabled = ApiManager.getSavedBoolean(application, "push_notification_enabled");
        if (pushNotificationEnabled != null) {
            initOptions.put(AIBeaconManagerInitOption.Keys.PushNotificationEnabled, pushNotificationEnabled);
        }

        // ③初期化
        proxy.initManager(application, appId, apiKey, initOptions);
    }

    @Override
    public void resume(BaseActivity activity) {
        AIBeaconManager.sharedInstance().onResume(activity.intent);
    }
}
