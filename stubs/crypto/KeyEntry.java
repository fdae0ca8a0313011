// Stand-in for the crypto library's keyset entry: a key's output prefix and its primitive.
package crypto;

public final class KeyEntry {
    public final Object primitive;
    private final byte[] prefix;

    public KeyEntry(final byte[] prefix, final Object primitive) {
        this.prefix = prefix.clone();
        this.primitive = primitive;
    }

    public byte[] getPrefix() {
        return this.prefix.clone();
    }
}
