// Stand-in for the crypto library's empty output prefix (keys whose ciphertexts carry no key id).
package crypto;

public final class EmptyPrefix {
    public static final byte[] VALUE = new byte[0];

    private EmptyPrefix() {
    }
}
