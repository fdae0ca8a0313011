/*
 * Encrypts with the keyset's primary key and puts that key's prefix in front of the result.
 * Decrypts by first trying the keys whose prefix equals the first five bytes on the rest of the
 * input, then the keys stored under the empty prefix on the whole input. Both methods read the
 * keyset field, which PrefixedCipherFactory.wrap sets.
 */
package app.crypto.primitives;

import common.KeysetWrapper;

import util.ByteUtils;

import crypto.AeadPrimitive;
import crypto.EmptyPrefix;
import crypto.KeyEntry;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public final class PrefixedCipher implements AeadPrimitive {
    public KeysetWrapper keyset;

    @Override
    public final byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException {
        KeyEntry keyEntry = this.keyset.primary;
        byte[] prefix = keyEntry.getPrefix();
        AeadPrimitive aeadPrimitive = (AeadPrimitive) keyEntry.primitive;
        return ByteUtils.concat(prefix, aeadPrimitive.encrypt(plaintext, associatedData));
    }

    @Override
    public final byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException {
        KeysetWrapper keysetWrapper = this.keyset;
        // Only inputs longer than five bytes are split into prefix and payload; a five-byte input
        // goes straight to the empty-prefix keys.
        if (ciphertext.length > 5) {
            byte[] prefix = Arrays.copyOfRange(ciphertext, 0, 5);
            byte[] payload = Arrays.copyOfRange(ciphertext, 5, ciphertext.length);
            for (KeyEntry keyEntry : keysetWrapper.getByPrefix(prefix)) {
                try {
                    return ((AeadPrimitive) keyEntry.primitive).decrypt(payload, associatedData);
                } catch (GeneralSecurityException e) {
                    // A key whose prefix matches but fails to decrypt is logged, and the loop
                    // moves on to the next matching key.
                    PrefixedCipherFactory.logger.info("ciphertext prefix matches a key, but cannot decrypt: " + e.toString());
                }
            }
        }
        for (KeyEntry keyEntry : keysetWrapper.getByPrefix(EmptyPrefix.VALUE)) {
            try {
                // The whole input is passed here, since these keys were stored with no prefix to
                // strip.
                return ((AeadPrimitive) keyEntry.primitive).decrypt(ciphertext, associatedData);
            } catch (GeneralSecurityException e) {
                // Try the next key without a prefix.
            }
        }
        throw new GeneralSecurityException("decryption failed");
    }
}
