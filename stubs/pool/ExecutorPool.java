// Stand-in for the library's executor pool: its size only (no threads are started).
package pool;

public final class ExecutorPool {
    public final int size;

    public ExecutorPool(final int size) {
        this.size = size;
    }
}
