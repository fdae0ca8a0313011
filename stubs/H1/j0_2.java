// Stand-in for CameraX's executor helpers: the direct executor.
package H1;

import E.a_2;

public final class j0_2 {
    public static final a_2 DIRECT = new a_2();

    public static a_2 a() {
        return DIRECT;
    }
}
