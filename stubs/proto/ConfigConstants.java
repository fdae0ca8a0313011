// Stand-in for the crypto library's config message constants.
package proto;

public final class ConfigConstants {
    public static final int CONFIG_NAME_FIELD_NUMBER = 1;

    private ConfigConstants() {
    }
}
