package jp.co.bradavio.AIBeaconSDK;

import android.app.IntentService;
import android.content.Intent;
import android.os.BaseBundle;

/**
 * Inside of this service, the push notification handling is done.
 */
public class AINotificationService extends IntentService {
    private static final String TAG = AINotificationService.class.getSimpleName();
    /**
     * Namespaced by class name, e.g.
     * "jp.co.bradavio.AIBeaconSDK.AINotificationService.action.show_detail"; intents must use this
     * exact string to reach the branch below.
     */
    public static final String ACTION_SHOW_DETAIL = genAction("show_detail");
    private static String genAction(String name) {
        return AINotificationService.class.getName() + ".action." + name;
    }

    public AINotificationService() {
        super(AINotificationService.class.getName());
    }

    //  Extract the tied information within data provided from the notification message
    //  to process further while parsing the context received in the data.
    @Override
    public void onHandleIntent(Intent intent) {
        AIBeaconManager manager = AIBeaconManager.sharedInstance();
        AILog.d("AIBeaconManager.sharedInstance = " + manager);

        String action = intent.getAction();
        AILog.d(TAG + "#onHandleIntent: action = " + action);

        BaseBundle extras = intent.getExtras();
        AILog.d(TAG + "#onHandleIntent: extras = " + extras);

        if (ACTION_SHOW_DETAIL.equals(action)){
            // Defaults if the extras lack a key: an empty place id and number 0 are still passed
            // on.
            String placeId = "";
            int    num = 0;

            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                String type = value.getClass().getSimpleName();
                AILog.d(TAG + "#onMessageReceived: extras: " + key + " = " +  value + " (" + type + ")");
                if (key.equals("placeId")) {
                    placeId = AIUtils.uncheckedCast(value);
                } else if (key.equals("num")) {
                    // The value may be of any type; its string form is parsed, so a non-numeric
                    // value throws NumberFormatException.
                    num = new Integer(value.toString());
                }
            }

            // The detail request is made only after manager initialization; otherwise the intent
            // is only logged.
            if (AIBeaconManager.isInitialized()) {
                manager.getNotificationDetail(placeId, num);
            } else {
                AILog.w(TAG + "#onHandleIntent: AIBeaconManager is not initialized");
            }
        }
    }
}
