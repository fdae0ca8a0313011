// Stand-in for the crypto library's AES-GCM key primitive; hands on to javax.crypto (AES/GCM/NoPadding).
package crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Output is a random 12-byte IV followed by the ciphertext and its 16-byte tag.
 */
public final class AesGcmAead implements AeadPrimitive {
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    public AesGcmAead(final byte[] key) {
        // No key-size check: a bad length fails at first use and 24-byte keys pass, whereas the
        // library's AES-GCM constructor throws unless the key is 16 or 32 bytes.
        this.key = new SecretKeySpec(key, "AES");
    }

    @Override
    public byte[] encrypt(final byte[] plaintext, final byte[] associatedData) throws GeneralSecurityException {
        byte[] iv = new byte[IV_SIZE];
        RANDOM.nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, associatedData);
        byte[] out = Arrays.copyOf(iv, IV_SIZE + cipher.getOutputSize(plaintext.length));
        cipher.doFinal(plaintext, 0, plaintext.length, out, IV_SIZE);
        return out;
    }

    @Override
    public byte[] decrypt(final byte[] ciphertext, final byte[] associatedData) throws GeneralSecurityException {
        if (ciphertext.length < IV_SIZE + TAG_BITS / 8) {
            throw new GeneralSecurityException("ciphertext too short");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(ciphertext, IV_SIZE), associatedData);
        return cipher.doFinal(ciphertext, IV_SIZE, ciphertext.length - IV_SIZE);
    }

    private Cipher cipher(final int mode, final byte[] iv, final byte[] associatedData) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, this.key, new GCMParameterSpec(TAG_BITS, iv));
        if (associatedData != null) {
            cipher.updateAAD(associatedData);
        }
        return cipher;
    }
}
