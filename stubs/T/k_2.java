// Stand-in for CameraX's preview view: an empty view (the stand-in camera shows nothing) with its metering point factory.
package T;

import android.content.Context;
import android.graphics.Matrix;
import android.util.Rational;
import android.view.View;

public final class k_2 extends View {
    public final m_2 factory = new m_2();
    public i_2 scaleType;

    public k_2(final Context context) {
        super(context);
    }

    public final void setScaleType(final i_2 scaleType) {
        this.scaleType = scaleType;
    }

    public final A.k0_2 getMeteringPointFactory() {
        return this.factory;
    }

    /** Maps the whole view onto the frame, so a tap at the centre focuses at (0.5, 0.5). */
    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) {
            return;
        }
        final Matrix matrix = new Matrix();
        // Ignores the scale type and the camera's crop, which CameraX's factory takes into account
        // when mapping view to frame coordinates.
        matrix.setScale(1.0f / width, 1.0f / height);
        synchronized (this.factory) {
            this.factory.d = matrix;
            this.factory.a = new Rational(width, height);
        }
    }
}
