// Stand-in for the crypto library's key-type manager: a key class and the primitives it makes.
package keytypes;

public final class PrimitiveFactory {
    public final Class keyClass;
    public final PrimitiveEntry[] entries;
    public final int kind;

    public PrimitiveFactory(final Class keyClass, final PrimitiveEntry[] entries, final int kind) {
        this.keyClass = keyClass;
        this.entries = entries.clone();
        this.kind = kind;
    }
}
