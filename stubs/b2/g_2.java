// Stand-in for the Firebase app (com.google.firebase.FirebaseApp): a named app whose options come from Java system properties.
package b2;

import java.util.HashMap;
import java.util.Map;

public final class g_2 {
    private static final Map<String, g_2> APPS = new HashMap<>();

    /** The options of this app. */
    public final i_2 c;

    private g_2(final i_2 options) {
        this.c = options;
    }

    /** The default app; its sender id is the system property "firebase.senderId". */
    public static g_2 d() {
        return get("firebase.senderId", "Default FirebaseApp is not initialized");
    }

    /** The app of that name; its sender id is the system property "firebase.senderId.&lt;name&gt;". */
    public static g_2 e(final String name) {
        return get("firebase.senderId." + name, "FirebaseApp with name " + name + " doesn't exist");
    }

    private static synchronized g_2 get(final String property, final String error) {
        final String senderId = System.getProperty(property);
        if (senderId == null) {
            throw new IllegalStateException(error);
        }
        // Unlike FirebaseApp, which keeps one instance per name, a changed property here replaces
        // the app object.
        g_2 app = APPS.get(property);
        if (app == null || !senderId.equals(app.c.e)) {
            app = new g_2(new i_2(senderId));
            APPS.put(property, app);
        }
        return app;
    }

    /** Checks that the app is usable: a stand-in app is never deleted. */
    public void a() {
    }
}
