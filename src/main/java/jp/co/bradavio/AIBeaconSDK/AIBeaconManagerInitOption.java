/*
 * Holds the string keys of the options map passed to AIBeaconManager.init. The class has no
 * instances: the private constructors leave only the constants in use.
 */
package jp.co.bradavio.AIBeaconSDK;

/**
 * The keys of the options map that AIBeaconManager.init takes.
 */
public final class AIBeaconManagerInitOption {
    private AIBeaconManagerInitOption() {
    }

    /**
     * Each key's value type is given in its own comment, and a caller must put a value of that
     * type under the key.
     */
    public static final class Keys {
        /** Integer: 0 scans always, 1 only while the app is in the foreground. */
        public static final String AiBeaconScanOperationType = "AiBeaconScanOperationType";
        /** Boolean: registers the device with the server at init and on return to the foreground. */
        public static final String AutoServiceRegistrationEnabled = "AutoServiceRegistrationEnabled";
        /** Boolean: debug messages. */
        public static final String DebugEnabled = "DebugEnabled";
        /** Boolean: push notifications. */
        public static final String PushNotificationEnabled = "PushNotificationEnabled";

        private Keys() {
        }
    }
}
