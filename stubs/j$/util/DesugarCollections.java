// Stand-in for the desugaring library's DesugarCollections; hands on to java.util.Collections.
package j$.util;

import java.util.Collections;
import java.util.Map;

public final class DesugarCollections {
    private DesugarCollections() {
    }

    public static <K, V> Map<K, V> synchronizedMap(final Map<K, V> map) {
        return Collections.synchronizedMap(map);
    }

    public static <K, V> Map<K, V> unmodifiableMap(final Map<? extends K, ? extends V> map) {
        return Collections.unmodifiableMap(map);
    }
}
