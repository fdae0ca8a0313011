// Stand-in for the protobuf runtime's string helper: a message followed by a number.
package androidx.datastore.preferences.protobuf;

public final class f_2 {
    private f_2() {
    }

    public static String c(final int value, final String message) {
        return message + value;
    }
}
