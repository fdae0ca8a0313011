package jp.co.bradavio.AIBeaconSDK;

/**
 * Build constants of the SDK. AIUtils.getBuildConfigBoolean reads the DEBUG_* flags by name; an
 * absent flag reads as false.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.11.0";

    private BuildConfig() {
    }
}
