// Stand-in for CameraX's focus and metering action and its builder: the point to focus at.
package A;

public final class D_2 {
    /**
     * Holds one point only, whereas CameraX's action keeps point lists and an auto-cancel
     * duration.
     */
    public final j0_2 a;

    public D_2(final j0_2 point) {
        this.a = point;
    }

    public D_2(final D_2 builder) {
        this.a = builder.a;
    }
}
