package oracle.pgx.engine.exec;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.util.DaemonThreadFactory;
import oracle.pgx.common.util.function.RunnableWithException;
import oracle.pgx.common.util.function.SupplierWithException;
import oracle.pgx.engine.Server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager for the pools that execute tasks.
 * PGX keeps threads in different pools to parallelize execution.
 */
public final class ExecutionManager {
    private static final Logger LOG = LoggerFactory.getLogger(ExecutionManager.class);

    private final ScheduledExecutorService scheduler;

    // executor for server tasks (used in synchronized contexts)
    private final PgxPool serverPool;

    // different thread pools for request thread
    private final PgxPoolManager poolManager;

    private boolean shutdown;

    /**
     * Constructor
     *
     * @param poolManager pool manager
     */
    @Inject
    public ExecutionManager(PgxPoolManager poolManager) {
        this.poolManager = poolManager;
        poolManager.init();

        // Synchronized tasks run on the dispatching thread itself instead of on a worker pool.
        serverPool = new SameThreadExecutor();
        // A single daemon thread runs every scheduled command, so a slow command delays all later
        // ones and does not keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("pgx-server-scheduler"));
        shutdown = false;
    }

    /**
     * Try dispatching a task.
     *
     * @param task the task to be dispatched
     * @return {@code true} if the task was successfully dispatched, {@code false} otherwise
     */
    public synchronized boolean tryDispatch(Task<?> task) {
        // After shutdown every dispatch attempt fails, and callers are expected to stop retrying.
        if (isShutdown()) {
            return false;
        }

        assert Server.inSync();

        WorkloadCharacteristicSet workloadCharacteristics = task.getWorkloadCharacteristics();
        // Tasks marked SYNCHRONIZED always go to the same-thread server pool, and all others are
        // routed by the pool manager.
        PgxPool pool = getPool(workloadCharacteristics);
        // A busy pool rejects the dispatch without submitting, so the caller keeps the task queued
        // and retries later.
        if (pool.isBusy()) {
            return false; // Pool busy, wait until task can be dispatched
        }
        return task.trySubmit(pool);
    }

    private PgxPool getPool(WorkloadCharacteristicSet workloadCharacteristics) {
        if (workloadCharacteristics.contains(TargetPoolCharacteristic.SYNCHRONIZED)) {
            return serverPool;
        } else {
            return poolManager.getPool(workloadCharacteristics);
        }
    }

    /**
     * @see ScheduledExecutorService#schedule(Runnable, long, TimeUnit)
     */
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return scheduler.schedule(command, delay, unit);
    }

    /**
     * @see ScheduledExecutorService#scheduleAtFixedRate(Runnable, long, long, TimeUnit)
     */
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long delay, TimeUnit unit) {
        // The initial delay and the period are both set to the single delay argument.
        return scheduler.scheduleAtFixedRate(command, delay, delay, unit);
    }

    /**
     * @see ScheduledExecutorService#scheduleWithFixedDelay(Runnable, long, long, TimeUnit)
     */
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long delay, TimeUnit unit) {
        // The initial delay and the delay between runs are both set to the single delay argument.
        return scheduler.scheduleWithFixedDelay(command, delay, delay, unit);
    }

    /**
     * @return whether there is no point in calling tryDispatch anymore
     */
    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Shut down the execution manager.
     *
     * @param timeout  amount of time to wait for termination
     * @param timeUnit units of timeout
     * @return whether all pools and the scheduler terminated within the given timeout
     * @throws InterruptedException if the current thread is interrupted while waiting
     */
    public synchronized boolean shutdown(long timeout, TimeUnit timeUnit) throws InterruptedException {
        // The flag is set first so that tryDispatch rejects new tasks while the pools drain.
        shutdown = true;
        // Prevent new jobs from being scheduled
        Server.logShutdown("scheduler", (RunnableWithException) scheduler::shutdown);

        // Try to shut down the pool manager and return whether all pools successfully terminated within the given timeout
        boolean success = Server.logShutdown("poolManager",
                (SupplierWithException<Boolean, ?>) () -> poolManager.shutdown(timeout, timeUnit)).orElse(false);

        // Wait on the scheduler to terminate
        success &= Server.logShutdown("scheduler.awaitTermination",
                (SupplierWithException<Boolean, ?>) () -> scheduler.awaitTermination(timeout, timeUnit)).orElse(false);

        // Success requires both the pool manager and the scheduler to terminate in time, and a
        // failed shutdown step counts as false.
        if (success) {
            LOG.debug("shutdown successful");
        }
        return success;
    }

    /**
     * Get the thread pool associated with a PoolType.
     *
     * @param type The pool type
     * @return the thread pool associated with PoolType
     */
    public synchronized PgxPool getPool(PoolType type) {
        return poolManager.getPool(type);
    }

    /**
     * Resize a pool.
     *
     * @param type the pool type
     * @param targetParallelism the new number of maximum worker threads
     */
    public synchronized void resizePool(PoolType type, int targetParallelism) {
        // The old pool is stopped abruptly before the pool manager replaces the map entry, so
        // tasks still queued on it are dropped.
        kill(type);
        LOG.debug("resizing {} using {} to {}", type, poolManager.getClass().getSimpleName(), targetParallelism);
        poolManager.initPool(type, targetParallelism);
    }

    private int kill(PoolType type) {
        PgxPool pool = getPool(type);
        LOG.debug("killing " + pool);
        int parallelism = pool.getParallelism();
        // The list of tasks that never started is discarded here.
        pool.shutdownNow();
        return parallelism;
    }
}
