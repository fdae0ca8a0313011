/*
 * Builds a PrefixedCipher around a given keyset and reports AeadPrimitive as both the type it
 * accepts and the type it returns; PrefixedCipher logs failed prefix-matched decryptions through
 * this logger.
 */
package app.crypto.primitives;

import common.KeysetWrapper;

import crypto.AeadPrimitive;
import crypto.PrimitiveWrapper;

import java.util.logging.Logger;

public final class PrefixedCipherFactory implements PrimitiveWrapper {
    public static final Logger logger = Logger.getLogger(PrefixedCipherFactory.class.getName());

    @Override
    public final Object wrap(KeysetWrapper keysetWrapper) {
        PrefixedCipher prefixedCipher = new PrefixedCipher();
        // Both cipher methods read this field, so it is set before the cipher is handed back.
        prefixedCipher.keyset = keysetWrapper;
        return prefixedCipher;
    }

    @Override
    public final Class getPrimitiveClass() {
        return AeadPrimitive.class;
    }

    @Override
    public final Class getInputPrimitiveClass() {
        return AeadPrimitive.class;
    }
}
