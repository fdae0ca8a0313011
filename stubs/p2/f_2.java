// Stand-in for the encoder library's proto field descriptor (a tag and a field name).
package p2;

public final class f_2 {
    public final int tag;
    public final String name;

    public f_2(final int tag, final String name) {
        this.tag = tag;
        this.name = name;
    }
}
