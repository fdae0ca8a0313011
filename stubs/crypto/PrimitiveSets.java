// Stand-in for the crypto library's registry of key factories and primitive wrappers.
package crypto;

import common.KeysetWrapper;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import keytypes.PrimitiveFactory;

public final class PrimitiveSets {
    private static final Map<Class, PrimitiveFactory> FACTORIES = new ConcurrentHashMap<>();
    private static final Map<Class, PrimitiveWrapper> WRAPPERS = new ConcurrentHashMap<>();

    private PrimitiveSets() {
    }

    /** Registers a factory for its key class. */
    public static void registerFactory(final PrimitiveFactory factory, final boolean newKeyAllowed) throws GeneralSecurityException {
        // newKeyAllowed is ignored and a later factory replaces an earlier one; the library's
        // registry keeps the flag and rejects a different manager for a key type.
        FACTORIES.put(factory.keyClass, factory);
    }

    /** Registers a wrapper for its primitive class; a different wrapper class for the same primitive is refused. */
    public static void registerWrapper(final PrimitiveWrapper wrapper) throws GeneralSecurityException {
        PrimitiveWrapper old = WRAPPERS.putIfAbsent(wrapper.getPrimitiveClass(), wrapper);
        if (old != null && old.getClass() != wrapper.getClass()) {
            throw new GeneralSecurityException("a different wrapper is already registered for " + wrapper.getPrimitiveClass().getName());
        }
    }

    /** Wraps a keyset through the wrapper registered for the primitive class. */
    public static Object wrap(final KeysetWrapper keyset, final Class primitiveClass) throws GeneralSecurityException {
        PrimitiveWrapper wrapper = WRAPPERS.get(primitiveClass);
        if (wrapper == null) {
            throw new GeneralSecurityException("no wrapper registered for " + primitiveClass.getName());
        }
        return wrapper.wrap(keyset);
    }
}
