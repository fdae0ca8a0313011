// Stand-in for the crypto library's key-type primitive entry: the primitive class a key type makes.
package keytypes;

public final class PrimitiveEntry {
    public final Class primitiveClass;
    public final int kind;

    public PrimitiveEntry(final Class primitiveClass, final int kind) {
        this.primitiveClass = primitiveClass;
        this.kind = kind;
    }
}
