package jp.co.bradavio.AIBeaconSDK;

/**
 * Build constants of the SDK. AIUtils.getBuildConfigBoolean reads the DEBUG_* flags by name; an
 * absent flag reads as false.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "jp.co.bradavio.AIBeaconSDK";
    public static final String VERSION_NAME = "1.11.0";

    private BuildConfig() {
    }
}
