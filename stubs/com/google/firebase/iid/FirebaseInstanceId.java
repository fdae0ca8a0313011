// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID): gives each app a local random token per sender id and type.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import b2.g_2;

public final class FirebaseInstanceId {
    private static final Map<g_2, FirebaseInstanceId> INSTANCES = new HashMap<>();

    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized FirebaseInstanceId getInstance(final g_2 app) {
        FirebaseInstanceId instance = INSTANCES.get(app);
        if (instance == null) {
            instance = new FirebaseInstanceId();
            INSTANCES.put(app, instance);
        }
        return instance;
    }

    /** The token for the sender id and type; the same one on every call. No server is asked. */
    public synchronized String h(final String senderId, final String type) throws IOException {
        // IOException is never thrown here, whereas FirebaseInstanceId throws it when the token
        // request to the server fails.
        final String key = senderId + "/" + type;
        String token = this.tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            this.tokens.put(key, token);
        }
        return token;
    }
}
