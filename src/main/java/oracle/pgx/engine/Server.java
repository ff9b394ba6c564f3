/*
 * Runs one dispatcher loop that takes tasks from an admin queue, an internal queue and a rotation
 * of session queues, and hands them to the execution manager. Callers submit through the static
 * enqueue, which finds the running server through Ctrl and delegates to the synchronized
 * doEnqueue. Each accepted task releases one semaphore permit, and the loop takes one back after
 * each dispatch, so it blocks when nothing is pending. Sessions sit in an id map and in the
 * rotation. The loop counts down a latch when it exits, which waitForShutdown waits on.
 */
package oracle.pgx.engine;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.CompileException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.Core;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.RunnableWithException;
import oracle.pgx.common.util.function.SupplierWithException;
import oracle.pgx.compilers.Compilers;
import oracle.pgx.compilers.Language;
import oracle.pgx.compilers.PgqlCompilation;
import oracle.pgx.compilers.PgxCompiler;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.SchedulerStrategy;
import oracle.pgx.engine.admin.Ctrl;
import oracle.pgx.engine.admin.TasksTracker;
import oracle.pgx.engine.exec.AdminTask;
import oracle.pgx.engine.exec.ExecutionManager;
import oracle.pgx.engine.exec.InternalTask;
import oracle.pgx.engine.exec.Task;
import oracle.pgx.engine.exec.TaskQueue;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.invocation.InvocationManager;
import oracle.pgx.engine.persistence.PersistenceManager;
import oracle.pgx.engine.util.WatchdogThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply preloading and session removal; this class owns the queues, the dispatch loop
 * and the shutdown sequence.
 */
public abstract class Server implements Runnable, Core {

    public static final String LOG_MESSAGE_SKIP_READ_GRAPH = "we know that config already, nothing to do";
    public static final String SERVER_THREAD_NAME = "pgx-server-main-thread";
    private static final Logger LOG = LoggerFactory.getLogger(Server.class);
    /**
     * allow to run multiple tasks per session in parallel
     */
    public static boolean allowMultipleTasksPerSession = false;
    protected final PersistenceManager persistenceManager;
    protected final InstanceManager instanceManager;
    protected final InvocationManager invocationManager;
    protected final ExecutionManager executionManager;
    private final PgxConfig pgxConfig;
    protected final TaskQueue internalQueue;
    protected final TaskQueue adminQueue;
    /**
     * Round-robin rotation of session queues. The loop polls the head and re-appends it unless it
     * is terminating, so each session gets one turn per loop pass.
     */
    private final Queue<TaskQueue> taskQueues;
    /**
     * Sessions keyed by id. unregisterSession removes entries here only; the rotation drops a
     * session on its next turn once its state is TERMINATING.
     */
    private final Map<String, Session> sessions;
    // signals if there are new tasks available
    private final Semaphore semaphore;
    // config for session task queue
    private final int maxQueueSizePerSession;
    // signal shutting down
    private final CountDownLatch shutdownLatch;
    private volatile boolean shutdown;
    // for overview over currently finished and running tasks
    private final TasksTracker tasksTracker;

    /**
     * Checks whether the current thread runs in a pool of the given type. Always true with the enterprise scheduler.
     *
     * @param type
     *     the pool type
     *
     * @return true if the current thread belongs to a pool of that type
     */
    public static boolean inPool(PoolType type) {
        // The enterprise scheduler answers true for any pool type, so no thread-name check is done
        // in that mode.
        if (get().pgxConfig.getScheduler() == SchedulerStrategy.ENTERPRISE_SCHEDULER) {
            return true;
        }
        if (!ForkJoinTask.inForkJoinPool()) {
            return false;
        }
        Thread t = Thread.currentThread();
        // Pool membership is decided by the worker thread's name containing the pool type's name,
        // so this depends on how pool threads are named.
        return t.getName().contains(type.getName());
    }

    public static boolean inSync() {
        if (ForkJoinTask.inForkJoinPool()) {
            return false;
        }
        Thread t = Thread.currentThread();
        // True only on a thread outside any fork-join pool whose name starts with the main-thread
        // name, which is how registerSession checks that it runs on the dispatcher thread.
        return t.getName().startsWith(SERVER_THREAD_NAME);
    }

    public static synchronized Server get() {
        return Ctrl.get().getServer();
    }

    public static <T> PgxFuture<T> enqueue(Task<T> task) {
        // Ctrl.getServer returns null when no server is running
        Server server = Server.get();
        // With no running server, a pending task is failed right away rather than queued. A task
        // that is already done is returned unchanged.
        if (server == null) {
            if (!task.isDone()) {
                task.completeExceptionally(
                        new RejectedExecutionException(ErrorMessages.getMessage("TASK_REJECTED_SHUTTING_DOWN"))
                );
            }
            return task;
        }

        // Caller-thread tasks run inline on the submitting thread and never reach a queue or the
        // semaphore.
        if (task.getWorkloadCharacteristics().isCallerThreadCall()) {
            LOG.debug("start caller thread task {}", task.getType());
            task.run();
            return task;
        }

        LOG.debug("enqueue task {}", task.getType());
        return server.doEnqueue(task);
    }

    /**
     * Server constructor
     *
     * @param persistenceManager
     *     persistence
     * @param instanceManager
     *     instance manager
     * @param invocationManager
     *     invocation manager
     * @param executionManager
     *     execution manager
     * @param pgxConfig
     *     PGX config
     */
    protected Server(
            PersistenceManager persistenceManager,
            InstanceManager instanceManager,
            InvocationManager invocationManager,
            ExecutionManager executionManager,
            PgxConfig pgxConfig
    ) {
        this.persistenceManager = persistenceManager;
        this.instanceManager = instanceManager;
        this.invocationManager = invocationManager;
        this.executionManager = executionManager;
        this.pgxConfig = pgxConfig;

        // Starting at -1 makes the permit count equal the pending tasks minus one. The startup
        // task's release brings it to 0, so the acquire after dispatching that task blocks until a
        // second task arrives. Likewise, with three tasks enqueued the count is 2, and each of the
        // next two dispatches acquires without blocking.
        semaphore = new Semaphore(-1);
        maxQueueSizePerSession = pgxConfig.getMaxQueueSizePerSession();

        shutdownLatch = new CountDownLatch(1);
        sessions = new ConcurrentHashMap<>();
        taskQueues = new ConcurrentLinkedQueue<>();

        internalQueue = new TaskQueue() {
            @Override
            public String getIdentifier() {
                return "internal queue";
            }
        };

        adminQueue = new TaskQueue() {
            @Override
            public String getIdentifier() {
                return "admin queue";
            }
        };

        // to track all currently processed tasks
        tasksTracker = new TasksTracker();
    }


    public TasksTracker getTasksTracker() {
        return tasksTracker;
    }

    public ScheduledFuture initPgqlAsync() {
        // Runs once with zero delay. A compile failure is only logged, so the returned future
        // still completes normally.
        return executionManager.schedule(() -> {
            PgxCompiler<PgqlCompilation> compiler =
                    Compilers.findCompiler(Language.PGQL);

            try {
                Compilers.initCompiler(compiler);
            } catch (CompileException e) {
                LOG.error("Could not initialize PGQL", e);
            }
        }, 0L, TimeUnit.SECONDS);
    }

    /**
     * preload config to local instance. If configuration is already preloaded on local instance nothing happens
     *
     * @param cfg
     *     graph configuration
     * @return future handling task status
     */
    public abstract PgxFuture<Void> preload(GraphConfig cfg);

    /**
     * preload config to local instance. If configuration is already preloaded on local instance nothing happens
     *
     * @param cfg
     *     graph configuration
     * @param name
     *     name the preloaded graph is referenced by
     * @param publish
     *     flag to publish the graph under that name
     * @return future handling task status
     */
    public abstract PgxFuture<Void> preload(GraphConfig cfg, String name, boolean publish);

    /**
     * Closes a session in the server.
     *
     * @param session
     *     session to close
     */
    protected abstract void removeSession(Session session);

    public TaskQueue getInternalQueue() {
        return internalQueue;
    }

    public TaskQueue getAdminQueue() {
        return adminQueue;
    }

    /**
     * Synchronized so the size check and the enq on the same queue cannot interleave with another
     * submitter. An already-done task is returned without a signal, so it consumes no permit.
     */
    public synchronized <T> PgxFuture<T> doEnqueue(Task<T> task) {
        if (!task.isDone()) {
            // A negative limit disables the check. With a limit of 10, a queue that already holds
            // 10 tasks rejects the eleventh.
            if (maxQueueSizePerSession >= 0 && task.getTaskQueue().size() >= maxQueueSizePerSession) {
                task.completeExceptionally(
                        new RejectedExecutionException(
                                ErrorMessages.getMessage(
                                        "MAX_TASKS_PER_SESSION_EXCEEDED",
                                        maxQueueSizePerSession
                                )
                        )
                );
            } else {
                if (executionManager.isShutdown()) {
                    task.completeExceptionally(new RejectedExecutionException("TASK_REJECTED_SHUTTING_DOWN"));
                } else {
                    task.enq();
                    // Exactly one release per accepted task keeps the permit count matched to the
                    // single acquire per dispatched or cancelled task in visit.
                    signalDispatcher();
                }
            }
        }
        return task;
    }

    protected void registerSession(Session session) {
        // Must run on the dispatcher thread. The session joins the map and the rotation together,
        // so it gets turns right away.
        assert inSync();
        assert !sessions.containsKey(session.getId());
        sessions.put(session.getId(), session);
        taskQueues.add(session);
    }

    protected void unregisterSession(Session session) {
        // The caller must already have moved the session to TERMINATING; that same state makes the
        // loop drop the queue from the rotation.
        assert (session.getState() == TaskQueue.State.TERMINATING);
        Session check = sessions.remove(session.getId());
        assert (check != null);
        assert (check == session);
    }

    private void signalDispatcher() {
        semaphore.release();
    }

    private void waitForRequests() throws InterruptedException {
        semaphore.acquire();
    }

    @Override
    public void run() {
        // Periodic cleanup, the watchdog and the startup task are all set up before the loop
        // starts. The startup task supplies the first permit release that offsets the initial -1.
        startPeriodicMemoryCleanup();
        // launch watchdog
        if (pgxConfig.isLaunchWatchdogs()) {
            executionManager.scheduleWithFixedDelay(new WatchdogThread(this), 30, TimeUnit.SECONDS);
        }
        // enqueue the engine startup task

        enqueueStartupTask();

        shutdown = false;

        LOG.debug("starting dispatcher main loop");
        while (!shutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // Admin and internal queues are visited on every pass, ahead of the one session
                // queue taken from the rotation, so they get priority over session work.
                visit(adminQueue);
                visit(internalQueue);

                TaskQueue queue = taskQueues.poll();
                if (queue == null) {
                    // With no session queues the pass ends early, and the next pass revisits the
                    // admin and internal queues.
                    continue;
                }
                visit(queue);
                // Terminating sessions are not re-added, which is the only place a session leaves
                // the rotation.
                if (queue.getState() != TaskQueue.State.TERMINATING) {
                    taskQueues.add(queue);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the loop; the latch is still counted down
                // below.
                Thread.currentThread().interrupt();
                shutdown = true;
            } catch (RuntimeException t) {
                // eat exception and keep running
                LOG.error("caught runtime exception on main loop", t);
            } catch (Error e) {
                LOG.error("caught critical error on main loop. Shutting down.", e);
                boolean shutdownComplete = false;
                try {
                    // An Error stops the loop after giving workers 10 seconds. Sessions and
                    // managers are cleaned up only if every worker finished within that time.
                    shutdownComplete = shutdown(10, TimeUnit.SECONDS);
                } catch (InterruptedException e1) {
                    LOG.error("Got interrupted during emergency cleanup");
                }
                if (shutdownComplete) {
                    cleanup();
                } else {
                    LOG.error("Not all worker threads finished in time.");
                }
                break;
            }
        }

        // Reached on every exit path, so threads in waitForShutdown or on getShutdownLatch always
        // unblock once the loop ends.
        shutdownLatch.countDown();

        LOG.debug("stopped dispatcher main loop");
    }

    public boolean waitForShutdown(final long time, final TimeUnit timeUnit) throws InterruptedException {
        return shutdownLatch.await(time, timeUnit);
    }

    private void enqueueStartupTask() {
        doEnqueue(
                new AdminTask<Void>(TaskType.ENGINE_STARTUP) {
                    @Override
                    public Void doCall() throws Exception {
                        return null;
                    }
                }
        );
    }

    private void visit(TaskQueue queue) throws InterruptedException {
        if (!allowMultipleTasksPerSession) {
            // Another task from this queue is still in flight, so the queue is skipped and keeps
            // its pending tasks for a later pass.
            if (queue.getState() == TaskQueue.State.SUBMITTED) {
                return;
            }
        }

        Task<?> task = queue.pollTask();
        if (task == null) {
            return;
        }

        if (task.isCancelled()) {
            // A cancelled task is dropped but still takes its permit, keeping the count equal to
            // the pending tasks.
            waitForRequests();
            return;
        }

        // On a successful dispatch the loop blocks until a further task is pending. On failure the
        // task goes back to the front, so it keeps its place and is retried on a later visit.
        if (executionManager.tryDispatch(task)) {
            waitForRequests();
        } else {
            queue.addTaskFirst(task);
        }
    }

    private void startPeriodicMemoryCleanup() {
        // Every interval seconds a cleanup task is submitted through doEnqueue, so it is subject
        // to the same size limit and shutdown checks as other tasks and runs under the dispatcher.
        executionManager.scheduleWithFixedDelay(
                () -> doEnqueue(
                        new InternalTask<Void>(TaskType.MEMORY_CLEANUP) {
                            @Override
                            public Void doCall() throws Exception {
                                instanceManager.memoryCleanup(persistenceManager);
                                return null;
                            }
                        }
                ),
                pgxConfig.getMemoryCleanupInterval(),
                TimeUnit.SECONDS
        );
    }

    public boolean shutdown(long timeout, TimeUnit unit) throws InterruptedException {
        // The flag is checked only at the top of the loop, so a pass already under way finishes
        // first. The return value is whether the execution manager stopped within the timeout.
        shutdown = true;
        return executionManager.shutdown(timeout, unit);
    }

    public CountDownLatch getShutdownLatch() {
        return shutdownLatch;
    }

    public void cleanup() {
        // removeSession is expected to unregister each session; the assertion below checks that
        // the map ends up empty.
        for (Session session : getSessions()) {
            removeSession(session);
        }

        assert (getSessionCount() == 0);

        instanceManager.cleanup();

        // Persistence is closed last, after sessions and instances have been cleaned up.
        persistenceManager.close();
    }

    public Session getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public Collection<Session> getSessions() {
        return sessions.values();
    }

    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    public InvocationManager getInvocationManager() {
        return invocationManager;
    }

    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    /**
     * Synchronized, unlike the other accessors of the concurrent map.
     */
    public synchronized int getSessionCount() {
        return sessions.size();
    }

    public int getTaskQueuesCount() {
        return taskQueues.size();
    }

    public PgxConfig getPgxConfig() {
        return pgxConfig;
    }

    public static void logShutdown(String shutdownPart, RunnableWithException<? extends Throwable> runnable) {
        // The runnable variant always returns null, so its Optional is empty whether the step
        // succeeds or fails.
        logShutdown(shutdownPart, () -> {
            runnable.runWithException();
            return null;
        });
    }

    /**
     * Wraps one shutdown step with timing and logging. Any Throwable is caught and logged with the
     * elapsed milliseconds, and the result is an empty Optional. A step that returns null also
     * yields an empty Optional, so callers cannot tell it from a failure.
     */
    public static <T> Optional<T> logShutdown(String shutdownPart, SupplierWithException<T, ? extends Throwable> runnable) {
        long start = System.currentTimeMillis();
        LOG.info(">>> [shutdown] {}", shutdownPart);
        T t = null;
        try {
            t = runnable.getWithException();
        } catch (Throwable throwable) {
            long end = System.currentTimeMillis();
            LOG.error(">>> [shutdown] {} [failed: {}] ({} ms)", shutdownPart, throwable.getMessage(), (end - start), throwable);
            return Optional.empty();
        }
        long end = System.currentTimeMillis();
        LOG.info(">>> [shutdown] {} [done] (result = {}) ({} ms)", shutdownPart, t, (end - start));
        return Optional.ofNullable(t);
    }

    /**
     * Delegates to the tracker created in the constructor, which follows current and finished
     * tasks.
     */
    public Queue<Task.TaskInfo> getTaskInfos() {
        return getTasksTracker().getTaskInfos();
    }
}
