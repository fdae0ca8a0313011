// Stand-in for CameraX's metering point: normalised x (a) and y (b), size (c), surface aspect ratio (d).
package A;

import android.util.Rational;

public final class j0_2 {
    public float a;
    public float b;
    public float c;
    public Rational d;
}
