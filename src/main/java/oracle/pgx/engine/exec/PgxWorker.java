/*
 * Daemon ForkJoin worker that names itself "pgx-<pool name>-worker-<n>" when it starts, taking n
 * from a counter shared by its pool's thread factory.
 */
package oracle.pgx.engine.exec;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

final class PgxWorker extends ForkJoinWorkerThread {

    private final String poolName;

    private final AtomicInteger counter;

    protected PgxWorker(ForkJoinPool pool, String poolName, AtomicInteger counter) {
        super(pool);
        this.poolName = poolName;
        this.counter = counter;
        setDaemon(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the number is taken at start, numbering follows start order, and replacement
        // workers keep counting upward.
        String name = "pgx-" + poolName + "-worker-" + counter.getAndIncrement();
        setName(name);
    }
}
