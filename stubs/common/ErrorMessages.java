// Stand-in for the crypto library's error-message helper.
package common;

public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String appendClassName(final Class cls, final StringBuilder message) {
        return message.append(cls.getName()).toString();
    }
}
