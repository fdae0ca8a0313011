// Stand-in for CameraX's future utilities: transform.
package F;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

public final class i_2 {
    /** The input's value passed through the function on the executor, as a new future. */
    public static b_2 f(final CompletableFuture input, final Function function, final Executor executor) {
        return (b_2) input.thenApplyAsync(function, executor);
    }
}
