// Stand-in for a CameraX listenable future: a CompletableFuture whose listeners run on an executor.
package F;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class b_2 extends CompletableFuture<Object> {
    /** Runs the listener on the executor once the future completes, at once if it already has. */
    public final void a(final Runnable listener, final Executor executor) {
        this.whenComplete((value, failure) -> executor.execute(listener));
    }

    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        return (CompletableFuture<U>) (CompletableFuture) new b_2();
    }
}
