// Stand-in for the library's task adapter: a task kind bound to an executor pool.
package tasks;

import pool.ExecutorPool;

public final class TaskAdapter {
    public final int kind;
    public final ExecutorPool pool;

    public TaskAdapter(final int kind, final ExecutorPool pool) {
        this.kind = kind;
        this.pool = pool;
    }
}
