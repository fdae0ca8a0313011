/*
 * Tests the AEAD wrapper that PrimitiveSets builds over a keyset whose entries each carry an
 * output prefix and a primitive. Encryption uses the primary entry and puts its prefix first.
 * Decryption picks entries by the leading bytes, falls back to empty-prefix entries given the
 * whole input, and otherwise fails with one generic message.
 */
package app.crypto.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import common.KeysetWrapper;

import crypto.AeadPrimitive;
import crypto.AesGcmAead;
import crypto.EmptyPrefix;
import crypto.KeyEntry;
import crypto.PrimitiveSets;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.ByteUtils;

@RunWith(RobolectricTestRunner.class)
public class PrefixedCipherTest {
    /**
     * Five bytes, the prefix length that the copyOf and length checks below assume.
     */
    private static final byte[] PREFIX = {1, 2, 3, 4, 5};
    private static final byte[] AD = "ad".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PLAIN = "hello".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void registerWrapper() throws Exception {
        // The static block registers PrefixedCipherFactory with PrimitiveSets.
        Class.forName(PrimitiveRegistry.class.getName());
    }

    private static AeadPrimitive aes(final int seed) {
        // Each seed fills a 16-byte key, so different seeds give distinct keys.
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) seed);
        return new AesGcmAead(key);
    }

    private static AeadPrimitive wrap(final KeysetWrapper keyset) throws GeneralSecurityException {
        // Combines the whole keyset into one AeadPrimitive through the wrapper factory that the
        // class loading above registers.
        return (AeadPrimitive) PrimitiveSets.wrap(keyset, AeadPrimitive.class);
    }

    @Test
    public void roundTripUsesPrimaryPrefixAndFindsOlderKeysByPrefix() throws Exception {
        KeysetWrapper keyset = new KeysetWrapper();
        AeadPrimitive old = aes(2);
        keyset.add(new KeyEntry(new byte[] {9, 9, 9, 9, 9}, old), false);
        keyset.add(new KeyEntry(PREFIX, aes(1)), true);
        AeadPrimitive cipher = wrap(keyset);

        byte[] ct = cipher.encrypt(PLAIN, AD);
        assertArrayEquals(PREFIX, Arrays.copyOf(ct, 5));
        // Prefix, nonce, ciphertext and tag: 5 + 12 + 5 + 16 = 38 bytes for the five-byte
        // plaintext.
        assertEquals(5 + 12 + PLAIN.length + 16, ct.length);
        assertArrayEquals(PLAIN, cipher.decrypt(ct, AD));

        // Built by hand with the old key, so decryption must choose that key from the leading
        // 9,9,9,9,9 rather than the primary.
        byte[] oldCt = ByteUtils.concat(new byte[] {9, 9, 9, 9, 9}, old.encrypt(PLAIN, AD));
        assertArrayEquals(PLAIN, cipher.decrypt(oldCt, AD));
    }

    @Test
    public void failedPrefixMatchFallsBackToEmptyPrefixKeysWithWholeCiphertext() throws Exception {
        AeadPrimitive raw = aes(3);
        byte[] rawCt = raw.encrypt(PLAIN, AD);
        KeysetWrapper keyset = new KeysetWrapper();
        // The primary's prefix is copied from the raw ciphertext, so the prefix lookup matches but
        // its key fails, and only the empty-prefix fallback can succeed.
        keyset.add(new KeyEntry(Arrays.copyOf(rawCt, 5), aes(4)), true);
        keyset.add(new KeyEntry(EmptyPrefix.VALUE, raw), false);
        assertArrayEquals(PLAIN, wrap(keyset).decrypt(rawCt, AD));
    }

    @Test
    public void inputOfFiveBytesSkipsPrefixLookup() throws Exception {
        final byte[][] seen = new byte[1][];
        AeadPrimitive recorder = new AeadPrimitive() {
            @Override
            public byte[] encrypt(final byte[] plaintext, final byte[] associatedData) {
                return plaintext;
            }

            @Override
            public byte[] decrypt(final byte[] ciphertext, final byte[] associatedData) {
                seen[0] = ciphertext;
                return new byte[] {42};
            }
        };
        KeysetWrapper keyset = new KeysetWrapper();
        keyset.add(new KeyEntry(PREFIX, recorder), true);
        keyset.add(new KeyEntry(EmptyPrefix.VALUE, recorder), false);
        assertArrayEquals(new byte[] {42}, wrap(keyset).decrypt(PREFIX.clone(), AD));
        // The primitive received all five bytes, not the empty remainder a prefix match would have
        // left.
        assertArrayEquals(PREFIX, seen[0]);
    }

    @Test
    public void foreignCiphertextFails() throws Exception {
        KeysetWrapper foreign = new KeysetWrapper();
        foreign.add(new KeyEntry(PREFIX, aes(7)), true);
        byte[] ct = wrap(foreign).encrypt(PLAIN, AD);

        KeysetWrapper keyset = new KeysetWrapper();
        keyset.add(new KeyEntry(PREFIX, aes(1)), true);
        keyset.add(new KeyEntry(EmptyPrefix.VALUE, aes(3)), false);
        AeadPrimitive cipher = wrap(keyset);
        // A ciphertext under another key with the same prefix, and a two-byte input shorter than
        // any prefix, must both fail.
        for (byte[] input : new byte[][] {ct, new byte[] {1, 2}}) {
            try {
                cipher.decrypt(input, AD);
                fail("decrypted a foreign ciphertext");
            } catch (GeneralSecurityException e) {
                // Both failures carry the same message, whatever path led there.
                assertEquals("decryption failed", e.getMessage());
            }
        }
    }
}
