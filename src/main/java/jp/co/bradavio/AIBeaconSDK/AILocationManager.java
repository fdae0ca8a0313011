package jp.co.bradavio.AIBeaconSDK;

import java.util.HashMap;

/**
 * Collects the device's locations for the server when the server asks for them.
 */
class AILocationManager {
    private static final AILocationManager instance = new AILocationManager();

    private AILocationManager() {
    }

    public static AILocationManager sharedInstance() {
        return AILocationManager.instance;
    }

    /**
     * Asks the server again whether to collect, and starts or stops collecting accordingly.
     */
    public void restartCollectingLocationInformation() {
        AILog.d("invoke");
    }

    /**
     * Restarts collecting only where it is not running yet.
     */
    public void restartCollectingLocationInformationAsNecessary() {
        AILog.d("invoke");
    }

    /**
     * The server's answer to getLocationInformationCollectionControl.
     */
    public static void handleResponse(final AILocationManager manager, final AILocationManager other,
            final HashMap json, final Error error) {
        AILog.d("json = " + json + ", error = " + error);
    }
}
