// Stand-in for CameraX's callback-to-future adapter: makes a future and hands its completer to the resolver.
package H1;

import A.w_2;

import Z.l_2;

public final class U4 {
    public static l_2 a(final w_2 resolver) {
        final l_2 future = new l_2();
        resolver.a(future);
        return future;
    }
}
