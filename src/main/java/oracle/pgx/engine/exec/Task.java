/*
 * Wraps one unit of server work as a future that moves through enqueue, submission and execution.
 * enq places it on its TaskQueue and notifies listeners; trySubmit, once isReady allows, hands it
 * to a PgxPool through managedExecute and keeps the returned TaskControl. run then checks that
 * handle for cancellation and calls call, which runs the subclass's doCall under the session lock.
 * The outcome always settles the future, either with the result or with the thrown error after
 * memory taken through the task's own data structure factory is released. TaskInfo records
 * timestamps, pool type and parallelism along the way, and the queue state moves to SUBMITTED and
 * later RELEASED.
 */
package oracle.pgx.engine.exec;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.UpdateConsistencyModel;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.admin.Ctrl;
import oracle.pgx.engine.admin.TaskListener;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.UnsafeAllocationWrapper;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a PGX job (with types mentioned in TaskType) that is created, enq'd, submitted for
 * actual execution, and run (inside call()).
 */
public abstract class Task<T> extends PgxFuture<T> implements Runnable, Callable<T>, TaskContext {
    private static final Logger LOG = LoggerFactory.getLogger(Task.class);

    /**
     * Fixed for the task's life; it drives toString, shutdown handling and the session lock mode.
     */
    private final TaskType type;
    private final WorkloadCharacteristicSet workloadCharacteristics;

    /**
     * Stays null until submitTo runs, and onDoneExec relies on that null to skip detaching the
     * session of a never-submitted task.
     */
    private PgxPool exec = null;
    /**
     * Handle returned by the pool; while it is null, getParallelism falls back to the default
     * context and cancel only affects the future itself.
     */
    private volatile TaskControl taskControl = null;

    /**
     * Fetched from Ctrl at construction; notified on enqueue, submission and completion.
     */
    protected final List<TaskListener> listeners;

    /**
     * Null when no Server was running at construction, in which case the constructor fails the
     * task immediately.
     */
    private final PgxConfig pgxConfig;

    protected final TaskInfo taskInfo;

    /**
     * Allocations made through getDataStructureFactory go through this wrapper, which
     * cleanAllocatedResources closes on failure or rollback.
     */
    private final UnsafeAllocationWrapper dataStructureFactory;

    public PgxPool getExec() {
        return exec;
    }

    /**
     * Complete task on shutdown if cancelling would cause the callers to not receive a resulting object (e.g. the
     * destroy session).
     */
    public void cancelTaskOnShutdown() {
        // Destroy tasks are completed with null instead of cancelled so waiting callers still get
        // a result; cancel(true) on the other types also cancels the pool job through cancelJob.
        switch (getType()) {
            case DESTROY_COLLECTION:
            case DESTROY_GRAPH:
            case DESTROY_MAP:
            case DESTROY_PROPERTY:
            case DESTROY_SCALAR:
            case DESTROY_SESSION:
                LOG.debug("completing remaining destroy task " + this);
                complete(null);
                break;

            default:
                LOG.debug("cancelling remaining task " + this);
                boolean success = cancel(true);
                assert success;
        }
    }

    /**
     * Returns the session associated with this task
     * 
     * @return the session associated with this task.
     */
    public abstract Session getSession();

    /**
     * 
     * @return the task queue for this task
     */
    public abstract TaskQueue getTaskQueue();

    public TaskInfo getTaskInfo() {
        return this.taskInfo;
    }

    /**
     * Constructor.
     *
     * @param taskType
     *            the type of the task (see TaskType.java)
     */
    public Task(TaskType taskType) {
        // The config comes from the running Server, so building a task when Server.get() is null
        // yields an already-failed task.
        this(taskType, getPgxRuntimeConfig());
    }

    public Task(String sessionId, TaskType taskType, WorkloadCharacteristicSet workloadCharacteristics) {
        this(sessionId, taskType, workloadCharacteristics, getPgxRuntimeConfig());
    }

    private static PgxConfig getPgxRuntimeConfig() {
        Server server = Server.get();
        if (server == null) {
            return null;
        }
        return server.getPgxConfig();
    }

    public Task(TaskType taskType, PgxConfig pgxConfig) {
        // Session-less task with no extra workload characteristics; taskInfo then carries a null
        // session id.
        this(null, taskType, null, pgxConfig);
    }

    public Task(String sessionId, TaskType taskType, WorkloadCharacteristicSet workloadCharacteristics, PgxConfig pgxConfig) {
        type = taskType;
        // Workload characteristics are a combination of the task type default characteristics and the specified job
        // ones.
        this.workloadCharacteristics = taskType.getWorkloadCharacteristic().combine(workloadCharacteristics);
        listeners = Ctrl.get().getTaskListeners();
        this.pgxConfig = pgxConfig;
        // Each task wraps the factory from DataStructureFactoryUtils in its own
        // UnsafeAllocationWrapper, so allocation tracking is per task.
        dataStructureFactory = new UnsafeAllocationWrapper(DataStructureFactoryUtils.getDataStructureFactory());
        // Construction still finishes so taskInfo is set, but the future is already done; enq's
        // !isDone assertion rejects such a task when assertions are on.
        if (pgxConfig == null) {
            this.completeExceptionally(new RejectedExecutionException(
                    ErrorMessages.getMessage("TASK_REJECTED_SHUTTING_DOWN")));
        }
        taskInfo = new TaskInfo(type, sessionId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    /**
     * @return The type of this task
     */
    public final TaskType getType() {
        return type;
    }

    /**
     * Enqueue task given configured queuing method.
     */
    public final void enq() {
        // Enqueuing a finished task, such as one rejected at construction, breaks this
        // precondition.
        assert !isDone();
        // If the queue is TERMINATING this throws RejectedExecutionException after the task was
        // resolved by cancelTaskOnShutdown, and the listeners below are not notified.
        doEnq();
        for (TaskListener listener : this.listeners) {
            listener.onEnqueued(this);
        }
    }

    /**
     * Enqueue task to the task queue (end of the queue).
     */
    protected void doEnq() {
        getTaskQueue().addTaskLast(this);
        // Taken after the add succeeds, so enqueueMs stays 0 for a rejected task.
        taskInfo.setEnqueueMs(System.currentTimeMillis());
    }

    /**
     * Submits this {@link Task} to the given pool if it is ready for submission.
     *
     * @param exec
     *            The pool to submit to
     * @return {@code true} if it is the task is ready for submission, and it has been submitted for execution. If the
     *         task is not ready for submission, this method returns {@code false}
     */
    public final boolean trySubmit(PgxPool exec) {
        // isReady is true by default; subclasses can override it to keep the task out of the pool
        // for now, and the caller may try again later.
        if (!isReady()) {
            return false;
        }
        // Order: onSubmit hook, queue marked SUBMITTED, listeners told, then handed to the pool,
        // so listeners run before taskControl exists.
        onSubmit();
        // mark the task queue of this task as submitted
        getTaskQueue().setState(TaskQueue.State.SUBMITTED);
        for (TaskListener listener : this.listeners) {
            listener.onSubmitted(this);
        }
        submitTo(exec);
        return true;
    }

    /**
     * @return true if the task is ready for submission, false otherwise.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Callback used just before a task is submitted. The default implementation is empty.
     */
    protected void onSubmit() {
    }

    // submit a task to the execution service (asynchronously)
    private void submitTo(PgxPool exec) {
        // A task may be submitted only once; with assertions off a second submission would simply
        // replace exec and taskControl.
        assert this.exec == null;
        LOG.debug("submit {} to {}", this, exec);
        this.exec = exec;
        // Attached before execution starts; onDoneExec detaches the same session from the same
        // pool.
        exec.attachSession(getSession());
        // Held until the handle is set: a pool thread that starts run at once waits in the
        // synchronized onBeginExec, so the task sees the handle its pool returned.
        synchronized (this) {
            this.taskControl = exec.managedExecute(this);
        }
        this.taskInfo.setPoolType(exec.getType());
        // Recorded right after taskControl is set, so it is either the job's reported value or the
        // default.
        this.taskInfo.setParallelism(this.getParallelism());
    }

    /**
     * Run the task.
     */
    @Override
    public void run() {
        try {
            // The start hook runs before the cancellation check; if the job handle was already
            // cancelled, call is skipped, so no session lock is taken and onDoneExec is not
            // reached from here.
            onBeginExec();
            if (isJobCancelled()) {
                this.cancel();
                return;
            }
            T result = call();
            complete(result);
        } catch (Throwable t) {
            // Catches every Throwable, errors included: log it, free task allocations, then fail
            // the future; the inner finally fails the future even if cleanup itself throws.
            log(t);
            try {
                cleanAllocatedResources();
            } finally {
                completeExceptionally(t);
            }
        } // the exception is never rethrown
    }

    /**
     * Rollbacks the task and any underlying resources of this task, if applicable
     */
    @Override
    protected void rollback() {
        // Allocations are released before the superclass rollback runs.
        cleanAllocatedResources();
        super.rollback();
    }

    /**
     * Releases the resources allocated through the data structure factory of this task.
     */
    public void cleanAllocatedResources() {
        AutoCloseableHelper.closeAll(dataStructureFactory);
    }

    /**
     * Acquires a lock on the Session of this {@link Task}.
     */
    public void lockSession() {
        // The static flag disables locking entirely; unlockSession checks the same flag so the two
        // calls stay paired.
        if (Server.allowMultipleTasksPerSession) {
            return; // do not acquire lock if multiple tasks per session are permitted
        }

        if (getSession() == null) {
            // some session less tasks do not set a session
            return;
        }
        LOG.debug("task {} acquires {} lock for session", getType(), getType().getAccessType());
        // The lock mode is the task type's access type, so TaskType decides which tasks may hold
        // the session together.
        getSession().lock(getType().getAccessType());
    }

    /**
     * Releases the lock on the Session of this Task.
     */
    public void unlockSession() {
        if (Server.allowMultipleTasksPerSession) {
            return; // do not release lock if multiple tasks per session are permitted
        }

        if (getSession() == null) {
            // some session less tasks do not set a session
            return;
        }
        LOG.debug("task {} unlocks ({}) session", getType(), getType().getAccessType());
        // Uses the same access type as lockSession so the matching lock mode is released.
        getSession().unlock(getType().getAccessType());
    }

    @Override
    public int getParallelism() {
        // For example, a control reporting 8 gives 8; no control, or a control reporting null,
        // gives DEFAULT_TASK_CONTEXT's parallelism.
        if (taskControl != null) {
            Integer jobParallelism = taskControl.getParallelism();
            if (jobParallelism != null) {
                return jobParallelism;
            }
        }
        return DEFAULT_TASK_CONTEXT.getParallelism();
    }

    /**
     * Always false before submission, because taskControl is still null.
     */
    private boolean isJobCancelled() {
        return taskControl != null && taskControl.isCancelled();
    }

    /**
     * Cancels the running job of this {@link Task}, if any, and then this task.
     *
     * @return the return value of the underlying implementation
     */
    @Override
    public boolean cancel() {
        // The job handle is cancelled first, then the future is marked cancelled.
        cancelJob();
        return super.cancel();
    }

    private void cancelJob() {
        // Skips a handle that already reports cancelled, so cancel is not repeated on it.
        if (taskControl != null && !taskControl.isCancelled()) {
            taskControl.cancel();
        }
    }

    /**
     * Cancels the running job of this {@link Task}, if any, and then this task.
     *
     * @param mayInterruptIfRunning
     *            passed on to the underlying implementation
     * @return the return value of the underlying implementation
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelJob();
        return super.cancel(mayInterruptIfRunning);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T call() throws Exception {
        try {
            // startMs is taken after the lock is held, so waiting for the session lock is not
            // between startMs and doCall.
            lockSession(); // lock the session of this task
            taskInfo.setStartMs(System.currentTimeMillis());
            return doCall();
        } finally {
            // Nested finally blocks ensure onDoneExec runs even when unlockSession throws, and the
            // unlock also runs when doCall throws.
            try {
                unlockSession(); // unlock the session of this task
            } finally {
                onDoneExec();
            }
        }
    }

    /**
     * Executes this task. It forwards the execution to the corresponding task implementation.
     *
     * @return result of the task
     * @throws Exception
     *             exception that occurred while running the task, the exception is caught in run()
     */
    public abstract T doCall() throws Exception;

    @Override
    protected final void onBeginExec() {
        // Declared final so subclasses cannot drop the start hook or its log line.
        super.onBeginExec();
        LOG.debug("{} START ====> {}", getTaskQueue().getIdentifier(), this);
    }

    @Override
    protected void onDoneExec() {
        super.onDoneExec();
        // exec is null if the task was never submitted
        if (exec != null) {
            exec.detachSession(this.getSession());
        }
        // setDoneMs also computes execMs, which the log lines below read.
        taskInfo.setDoneMs(System.currentTimeMillis());

        // Truncating conversion: execMs 2500 logs as 2 secs.
        long s = TimeUnit.SECONDS.convert(taskInfo.getExecMs(), TimeUnit.MILLISECONDS);
        LOG.debug("{} FINISHED => {}: total task exec time = {} ms ({} secs)",
                getTaskQueue().getIdentifier(), this, taskInfo.getExecMs(), s);
        // A queue already TERMINATING keeps that state, so finishing a task cannot undo a
        // shutdown; otherwise the queue becomes RELEASED.
        if (getTaskQueue().getState() != TaskQueue.State.TERMINATING) {
            getTaskQueue().setState(TaskQueue.State.RELEASED);
        }
        for (TaskListener listener : this.listeners) {
            listener.onDone(this);
        }
    }

    private void log(Throwable t) {
        // The root cause is checked, so an interrupt wrapped in other exceptions is also left out
        // of the log.
        if (ExceptionUtils.getRootCause(t) instanceof InterruptedException) {
            // interrupted tasks are not logged
            return;
        }
        LOG.info(">> [ERROR] {}: {} failed", t.getClass().getSimpleName(), type);
        LOG.info(t.getMessage(), t);
    }

    /**
     * @return the PgxConfig object that was passed to this task.
     */
    public PgxConfig getPgxConfig() {
        return pgxConfig;
    }

    @Override
    public String toString() {
        // Log lines throughout print the task as just its type name.
        return type.name();
    }

    /**
     * @return the {@link WorkloadCharacteristicSet} of this task
     */
    public WorkloadCharacteristicSet getWorkloadCharacteristics() {
        return workloadCharacteristics;
    }

    public UpdateConsistencyModel getUpdateConsistencyModel() {
        return pgxConfig.getInPlaceUpdateConsistencyModel();
    }

    /**
     * Mutable timing and placement record for one task; only the enclosing Task can call the
     * setters, and fields stay 0 or null until set.
     */
    public static final class TaskInfo {
        private final TaskType taskType;
        private final String sessionId;
        private long startMs;
        private long execMs;
        private long doneMs;
        private long enqueueMs;
        private int parallelism;
        private PoolType poolType;

        private TaskInfo(TaskType taskType, String sessionId) {
            this.taskType = taskType;
            this.sessionId = sessionId;
        }

        public long getStartMs() {
            return startMs;
        }

        public long getExecMs() {
            return execMs;
        }

        public long getDoneMs() {
            return doneMs;
        }

        public long getEnqueueMs() {
            return enqueueMs;
        }

        public int getParallelism() {
            return parallelism;
        }

        public PoolType getPoolType() {
            return poolType;
        }

        public String getSessionId() {
            return sessionId;
        }

        public TaskType getTaskType() {
            return taskType;
        }

        private void setStartMs(long startMs) {
            this.startMs = startMs;
        }

        private void setDoneMs(long doneMs) {
            this.doneMs = doneMs;
            // Measured from start, not from enqueue: startMs 1000 and doneMs 3500 give execMs
            // 2500, queue and session-lock wait left out.
            this.execMs = doneMs - startMs;
        }

        private void setEnqueueMs(long enqueueMs) {
            this.enqueueMs = enqueueMs;
        }

        private void setParallelism(int parallelism) {
            this.parallelism = parallelism;
        }

        private void setPoolType(PoolType poolType) {
            this.poolType = poolType;
        }

    }

}
