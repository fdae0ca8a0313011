// Stand-in for CameraX's provider function: hands the initialised camera system to the set-up step.
package A;

import java.util.function.Function;

public final class G_2 implements Function {
    public final S.d_2 b;

    public G_2(final int kind, final S.d_2 step) {
        this.b = step;
    }

    @Override
    public Object apply(final Object cameraSystem) {
        return this.b.a(cameraSystem);
    }
}
