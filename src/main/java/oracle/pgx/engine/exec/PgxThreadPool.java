/*
 * ForkJoinPool tagged with a PoolType whose daemon workers are named after the pool. It keeps a
 * list of attached sessions and adds up busy time over each stretch when at least one session is
 * attached. ExecutionManager.tryDispatch uses isBusy to decide whether to hand over a task.
 */
package oracle.pgx.engine.exec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.api.PoolType;
import oracle.pgx.engine.Session;

public final class PgxThreadPool extends ForkJoinPool implements PgxPool {

    private final PoolType type;

    private final long created;

    private final AtomicLong busyTime;

    private final List<Session> sessions;

    private long startMs;

    public PgxThreadPool(final PoolType type, int parallelism) {
        // The null argument leaves uncaught worker exceptions unhandled by the pool, and false
        // selects LIFO order for local work queues.
        super(parallelism,
                new ForkJoinWorkerThreadFactory() {
                    // The counter is shared by all workers of this pool and starts at 1, so
                    // workers are numbered 1, 2, 3 and so on.
                    private final AtomicInteger counter = new AtomicInteger(1);

                    @Override
                    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
                        return new PgxWorker(pool, type.getName(), counter);
                    }
                },
                null,
                false);
        this.type = type;

        this.created = System.currentTimeMillis();
        this.busyTime = new AtomicLong(0);
        this.sessions = new ArrayList<>();
    }

    @Override
    public PoolType getType() {
        return type;
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public long getBusyTime() {
        return busyTime.get();
    }

    @Override
    public boolean isBusy() {
        // The fast-track pool never reports busy, so dispatch to it is never held back; other
        // pools count as busy while any task is active or any session is attached.
        if (type == PoolType.FAST_TRACK_ANALYSIS_POOL) {
            return false;
        } else {
            return !this.isQuiescent() || !getSessions().isEmpty();
        }
    }

    @Override
    public String toString() {
        return type.getName();
    }

    @Override
    public synchronized void attachSession(Session session) {
        if (session == null) {
            return;
        }
        // Timing starts only when the first session attaches; later attaches extend the same
        // stretch.
        if (sessions.isEmpty()) {
            startMs = System.currentTimeMillis();
        }
        sessions.add(session);
    }

    @Override
    public synchronized Collection<Session> getSessions() {
        // Returns a copy taken under the lock, so callers never race with attach and detach.
        return new ArrayList<>(sessions);
    }

    @Override
    public synchronized void detachSession(Session session) {
        if (session == null) {
            return;
        }
        boolean removed = sessions.remove(session);
        // List.remove drops one occurrence, so a session attached twice must also be detached
        // twice.
        if (!removed) {
            throw new IllegalArgumentException("can't detach session which isn't currently attached");
        }
        if (sessions.isEmpty()) {
            // Example: A attaches at 1000, B at 1500, A detaches at 2000 and B at 3000, which adds
            // 3000 - 1000 = 2000.
            busyTime.addAndGet(System.currentTimeMillis() - startMs);
        }
    }

    @Override
    public TaskControl managedExecute(Task<?> runnable) {
        execute(runnable);
        // Every task gets the shared default control rather than one of its own.
        return TaskControl.DEFAULT_TASK_CONTROL;
    }
}
