/*
 * Executor contract shared by the server's same-thread pool and PgxThreadPool. ExecutionManager
 * checks isBusy before handing a task over, and sessions can attach to a pool to record its
 * occupancy and busy time.
 */
package oracle.pgx.engine.exec;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import oracle.pgx.api.PoolType;
import oracle.pgx.engine.Session;

public interface PgxPool extends Executor {
    List<Runnable> shutdownNow();

    PoolType getType();

    int getParallelism();

    long getCreated();

    boolean isBusy();

    long getBusyTime();

    void attachSession(Session session);

    Collection<Session> getSessions();

    void detachSession(Session session);

    TaskControl managedExecute(Task<?> runnable);

    void execute(Runnable command);
}
