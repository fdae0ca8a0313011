// Stand-in for the crypto library's AEAD primitive interface (authenticated encryption with associated data).
package crypto;

import java.security.GeneralSecurityException;

public interface AeadPrimitive {
    byte[] encrypt(byte[] plaintext, byte[] associatedData) throws GeneralSecurityException;

    byte[] decrypt(byte[] ciphertext, byte[] associatedData) throws GeneralSecurityException;
}
