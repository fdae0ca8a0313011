/*
 * Registers an AEAD key factory and the PrefixedCipherFactory wrapper with PrimitiveSets from a
 * static initializer, so loading the class performs the registration; the version field is fixed
 * at 0.
 */
package app.crypto.primitives;

import crypto.AeadPrimitive;
import crypto.PrimitiveSets;

import keytypes.PrimitiveEntry;
import keytypes.PrimitiveFactory;

import proto.KeyTemplate;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

public abstract class PrimitiveRegistry {
    public static final int version;

    static {
        version = 0;
        PrimitiveEntry[] entries = {new PrimitiveEntry(AeadPrimitive.class, 9)};
        HashMap factories = new HashMap();
        PrimitiveEntry entry = entries[0];
        Class primitiveClass = entry.primitiveClass;
        // The map is keyed by primitive class, so a second entry for the same class is rejected.
        if (factories.containsKey(primitiveClass)) {
            String message = "KeyTypeManager constructed with duplicate factories for primitive " + primitiveClass.getName();
            throw new IllegalArgumentException(message);
        }
        factories.put(primitiveClass, entry);
        Collections.unmodifiableMap(factories);
        try {
            PrimitiveEntry[] factoryEntries = {new PrimitiveEntry(AeadPrimitive.class, 9)};
            PrimitiveFactory primitiveFactory = new PrimitiveFactory(KeyTemplate.class, factoryEntries, 8);
            PrimitiveSets.registerFactory(primitiveFactory, true);
            PrimitiveSets.registerWrapper(new PrefixedCipherFactory());
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException from registration is rethrown as
            // ExceptionInInitializerError, so the class fails to load instead of staying
            // unregistered.
            throw new ExceptionInInitializerError(e);
        }
    }
}
