// Stand-in for the Firebase app options (com.google.firebase.FirebaseOptions): the sender id.
package b2;

public final class i_2 {
    /** The sender id (GCM sender id). */
    public final String e;

    /**
     * Unlike FirebaseOptions, no application id or API key is held.
     */
    public i_2(final String senderId) {
        this.e = senderId;
    }

    @Override
    public String toString() {
        return "FirebaseOptions{senderId=" + this.e + "}";
    }
}
