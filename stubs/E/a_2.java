// Stand-in for CameraX's direct executor: runs each task at once on the calling thread.
package E;

import java.util.concurrent.Executor;

public final class a_2 implements Executor {
    @Override
    public void execute(final Runnable command) {
        command.run();
    }
}
