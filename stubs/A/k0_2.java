// Stand-in for CameraX's metering point factory: the surface aspect ratio.
package A;

import android.util.Rational;

public class k0_2 {
    /**
     * Has no createPoint methods, unlike CameraX's MeteringPointFactory.
     */
    public Rational a;
}
