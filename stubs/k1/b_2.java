// Stand-in for the advertising-id client (an ad service: plain stand-in): a random id kept for the process, no opt-out.
package k1;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import o1.g_2;
import o1.h;

public final class b_2 {
    private static final String ID = UUID.randomUUID().toString();

    private b_2() {
    }

    public static a_2 a(final Context context) throws IOException, g_2, h {
        // Never throws and may be called on any thread, whereas AdvertisingIdClient throws
        // IllegalStateException when called on the main thread.
        return new a_2(ID, false);
    }
}
