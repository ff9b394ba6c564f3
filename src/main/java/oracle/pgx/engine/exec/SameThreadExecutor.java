/*
 * Runs each task synchronously on the calling thread, as a PgxPool with parallelism 1. Calls to
 * execute are serialized on the object's lock, and busy time adds up the wall-clock duration of
 * each completed run. Attaching and detaching sessions does nothing, and the pool is never busy.
 */
package oracle.pgx.engine.exec;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.pgx.api.PoolType;
import oracle.pgx.engine.Session;

final class SameThreadExecutor implements PgxPool {
    private final long created = System.currentTimeMillis();
    private long busy = 0;

    @Override
    public List<Runnable> shutdownNow() {
        return Collections.emptyList();
    }

    @Override
    public PoolType getType() {
        return PoolType.SERVER_THREAD;
    }

    /**
     * Concurrent callers block here and run one at a time. If the command throws, the exception
     * propagates before busy is updated, so that run's time is not counted.
     */
    @Override
    public synchronized void execute(Runnable command) {
        long ms = System.currentTimeMillis();
        command.run();
        busy += System.currentTimeMillis() - ms;
    }

    @Override
    public int getParallelism() {
        return 1;
    }

    @Override
    public void attachSession(Session session) {
    }

    @Override
    public Collection<Session> getSessions() {
        return Collections.emptySet();
    }

    @Override
    public void detachSession(Session session) {
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public synchronized boolean isBusy() {
        return false;
    }

    @Override
    public synchronized long getBusyTime() {
        return busy;
    }

    @Override
    public String toString() {
        return getType().getName();
    }

    /**
     * The task has already finished when this returns, so the shared default control is returned.
     */
    @Override
    public TaskControl managedExecute(Task<?> runnable) {
        execute(runnable);
        return TaskControl.DEFAULT_TASK_CONTROL;
    }
}
