// Stand-in for androidx ContextCompat: the main executor, handed on to the framework.
package f0;

import android.content.Context;

import java.util.concurrent.Executor;

public final class d_2 {
    public static Executor getMainExecutor(final Context context) {
        // Needs API 28 here; ContextCompat also serves older versions through a main-thread
        // handler.
        return context.getMainExecutor();
    }
}
