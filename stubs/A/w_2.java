// Stand-in for CameraX's provider initialisation: completes the provider future with the configuration.
package A;

import Z.l_2;

public final class w_2 {
    public final y_2 b;

    public w_2(final S.e provider, final y_2 config) {
        this.b = config;
    }

    /** The stand-in camera system needs no set-up, so it is ready at once. */
    public final void a(final l_2 completer) {
        completer.complete(this.b);
    }
}
