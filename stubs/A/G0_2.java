// Stand-in for CameraX's zoom state: the zoom ratio.
package A;

public final class G0_2 {
    /**
     * Holds the ratio only; CameraX's ZoomState also gives min, max and linear zoom.
     */
    public final float a;

    public G0_2(final float ratio) {
        this.a = ratio;
    }

    public final float b() {
        return this.a;
    }
}
