// Stand-in for the advertising-id info (an ad service: plain stand-in): the id and the opt-out flag.
package k1;

public final class a_2 {
    public final String b;
    public final boolean c;

    public a_2(final String id, final boolean optOut) {
        this.b = id;
        this.c = optOut;
    }
}
