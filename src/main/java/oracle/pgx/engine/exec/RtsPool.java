/*
 * Base class for RTS-backed PgxPool implementations. It tracks attached sessions and busy time,
 * measured from the first attach until the last detach. It submits each task as an RtsTask job
 * whose scheduling class comes from subclass hooks. Per task, a legacy pool is derived from the
 * characteristics. A session environment that is not the default for that pool wins; otherwise the
 * characteristics alone decide. Session list and startMs are guarded by the object's lock, while
 * busyTime is atomic so getBusyTime needs no lock.
 */
package oracle.pgx.engine.exec;

import com.oracle.rts.RTS;
import com.oracle.rts.SchedulingClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.SessionEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RtsPool implements PgxPool {

    protected final PoolType type;
    private final SchedulingClass defaultSchedulingClass;
    /**
     * Wall-clock milliseconds at construction.
     */
    private final long created;
    /**
     * Total milliseconds during which at least one session was attached, added to each time the
     * session list becomes empty.
     */
    private final AtomicLong busyTime;

    private final List<Session> sessions;
    /**
     * Start of the current busy span, set only when the first session attaches to an empty pool.
     */
    private long startMs;
    private final ErrorMessages.OptionalExceptionThrower thrower;


    RtsPool(PoolType type, SchedulingClass defaultSchedulingClass, ErrorMessages.OptionalExceptionThrower thrower) {
        this.type = type;
        this.thrower = thrower;
        created = System.currentTimeMillis();
        busyTime = new AtomicLong(0);
        sessions = new ArrayList<>();
        this.defaultSchedulingClass = defaultSchedulingClass;
    }

    @Override
    public final List<Runnable> shutdownNow() {
        RTS.shutdown();
        return Collections.emptyList();
    }

    @Override
    public final PoolType getType() {
        return type;
    }

    /**
     * The RTS pools have no fixed parallelism. -1 is returned only when the thrower logs instead
     * of throwing.
     */
    @Override
    public final int getParallelism() {
        thrower.logOrThrow("RTS_DOES_NOT_HAVE_PARALLELISM");
        return -1;
    }

    @Override
    public final long getCreated() {
        return created;
    }

    @Override
    public final long getBusyTime() {
        return busyTime.get();
    }

    /**
     * Null is ignored. The same session may be added twice, and then it needs two detaches,
     * because remove drops one occurrence at a time.
     */
    @Override
    public final synchronized void attachSession(Session session) {
        if (session == null) {
            return;
        }
        if (sessions.isEmpty()) {
            startMs = System.currentTimeMillis();
        }
        sessions.add(session);
    }

    @Override
    public final synchronized Collection<Session> getSessions() {
        // Returns a copy taken under the lock, so callers never race with attach and detach.
        return new ArrayList<>(sessions);
    }

    /**
     * Example: attach A at 1000, attach B at 1500, detach A at 3000 and B at 4000; only the last
     * detach adds 4000 - 1000 = 3000 ms.
     */
    @Override
    public final synchronized void detachSession(Session session) {
        if (session == null) {
            return;
        }
        boolean removed = sessions.remove(session);
        if (!removed) {
            throw new IllegalArgumentException("can't detach session which isn't currently attached");
        }
        if (sessions.isEmpty()) {
            busyTime.addAndGet(System.currentTimeMillis() - startMs);
        }
    }

    @Override
    public final TaskControl managedExecute(Task<?> runnable) {
        Objects.requireNonNull(runnable);
        SchedulingClass taskSchedulingClass = getSchedulingClass(runnable);
        RtsTask rtsTask = new RtsTask(runnable, taskSchedulingClass);
        rtsTask.submit();
        return rtsTask;
    }

    protected static final Logger LOG = LoggerFactory.getLogger(RtsPool.class);

    private SchedulingClass getSchedulingClass(Task<?> task) {
        Session session = task.getSession();
        WorkloadCharacteristicSet workloadCharacteristics = task.getWorkloadCharacteristics();
        PoolType legacyPool = getLegacyTargetPool(workloadCharacteristics);
        LOG.debug("Scheduling using legacy pool {}, characteristics {}", legacyPool, workloadCharacteristics);
        // a session environment that differs from the defaults takes precedence over the characteristics
        if (session != null && !session.getSessionEnvironment().isDefaultFor(legacyPool)) {
            LOG.debug("...using exec env");
            return getSchedulingClassFromEnvironment(legacyPool, session.getSessionEnvironment());
        }
        LOG.debug("...using characteristics only");
        return getSchedulingClassFromCharacteristics(workloadCharacteristics);
    }

    protected abstract PoolType getLegacyTargetPool(WorkloadCharacteristicSet workloadCharacteristics);

    protected abstract SchedulingClass getSchedulingClassFromCharacteristics(WorkloadCharacteristicSet workloadCharacteristics);

    protected abstract SchedulingClass getSchedulingClassFromEnvironment(PoolType poolType, SessionEnvironment sessionEnvironment);

    /**
     * The cast means a plain Runnable that is not a Task fails with ClassCastException.
     */
    @Override
    public final void execute(Runnable command) {
        managedExecute((Task)command);
    }

    @Override
    public final String toString() {
        return type.getName();
    }

    /**
     * Returns whatever the constructor received; subclasses override it when they pass null.
     */
    public SchedulingClass getDefaultSchedulingClass() {
        return defaultSchedulingClass;
    }

}
