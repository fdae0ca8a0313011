// Stand-in for CameraX's preview metering point factory: a matrix from view to normalised frame coordinates.
package T;

import android.graphics.Matrix;
import android.graphics.PointF;

public final class m_2 extends A.k0_2 {
    /** The point used while no matrix is known: outside the frame, so focusing there fails. */
    public static final PointF e = new PointF(2.0f, 2.0f);

    public Matrix d;
}
