/*
 * Implements the session part of the core API by wrapping each operation in a task handed to
 * Server.enqueue and returning its PgxFuture. Creating a session checks the active-session limit,
 * resolves idle and task timeouts against the config, and registers a Session under a random id.
 * When the idle timeout is positive, it also schedules a repeating tick that marks a released
 * session IDLE and then destroys it. Destruction is queued ahead of the session's other work.
 * removeSession tears a session down in order: mark it TERMINATING, stop the tick, cancel its
 * tasks, then notify the managers and the server.
 */
package oracle.pgx.engine;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.internal.CoreSessionApi;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.ExecutionManager;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.InternalTask;
import oracle.pgx.engine.exec.Task;
import oracle.pgx.engine.exec.TaskQueue;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.pgql.PgqlQueryManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreSessionImpl implements CoreSessionApi {

    private static final Logger LOG = LoggerFactory.getLogger(CoreSessionImpl.class);

    private final ExecutionManager executionManager;

    private final InstanceManager instanceManager;

    private final PgqlQueryManager pgqlQueryManager;

    private final Server server;

    private final PgxConfig pgxConfig;

    /**
     * Built by the injector; PgxModule binds CoreSessionApi to this class as a singleton, so one
     * instance serves all sessions.
     */
    @Inject
    public CoreSessionImpl(ExecutionManager executionManager, InstanceManager instanceManager,
                           PgqlQueryManager pgqlQueryManager, Server server, PgxConfig pgxConfig) {
        this.executionManager = executionManager;
        this.instanceManager = instanceManager;
        this.pgqlQueryManager = pgqlQueryManager;
        this.server = server;
        this.pgxConfig = pgxConfig;
    }

    public void removeSession(Session session) {
        // Must not be called from a fork/join worker thread; this is checked only when assertions
        // are enabled.
        assert !ForkJoinTask.inForkJoinPool();
        // switch session to terminating and cancel and/or remove all manager entities
        session.setState(TaskQueue.State.TERMINATING);

        // An already cancelled timeout task is left alone; if cancel(true) returns false, for
        // example because the task has completed, removal stops with an exception before any task
        // is cancelled or manager notified.
        if (session.timeoutTask != null && !session.timeoutTask.isCancelled() && !session.timeoutTask.cancel(true)) {
            throw new RuntimeException("could not cancel timeout task for session " + session.getId());
        }

        // cancel all session tasks that are not cancelled yet
        for (Task<?> task : session.getTasks()) {
            if (!task.isCancelled()) {
                task.cancelTaskOnShutdown();
            }
        }
        // Managers are notified only after the tasks are cancelled, and the server unregisters the
        // session last.
        instanceManager.onDestroySession(session);
        pgqlQueryManager.onDestroySession(session);
        server.unregisterSession(session);
    }

    /**
     * synchronized covers only building and enqueuing the task; the session itself is created
     * later, inside doCall, when the task runs.
     */
    public synchronized PgxFuture<String> createSession(String source, Long idleTimeout, Long taskTimeout,
                                                        TimeUnit unit, URI baseURI) {
        return Server.enqueue(new InternalTask<String>(TaskType.CREATE_SESSION) {

            @Override
            public String doCall() throws Exception {
                // The limit counts sessions already registered: with a limit of 10 and 10
                // registered, the next request fails with RejectedExecutionException.
                int maxSessions = pgxConfig.getMaxActiveSessions();
                if (server.getSessionCount() >= maxSessions) {
                    throw new RejectedExecutionException(
                            ErrorMessages.getMessage("MAX_SESSIONS_EXCEEDED", maxSessions));
                }
                assert Server.inSync();
                LOG.debug("addSession {} [idleTimeout={},taskTimeout={},unit={}]", source, idleTimeout, taskTimeout,
                        unit);

                assert pgxConfig.getSessionIdleTimeoutSecs() != null;
                assert pgxConfig.isAllowIdleTimeoutOverwrite() != null;
                assert pgxConfig.getSessionTaskTimeoutSecs() != null;
                assert pgxConfig.isAllowTaskTimeoutOverwrite() != null;

                // One unit argument is shared by both timeouts, and getTimeoutMs unboxes the
                // config values asserted non-null above.
                long idleTimeoutMs =
                        getTimeoutMs(idleTimeout, unit, pgxConfig.getSessionIdleTimeoutSecs(),
                                pgxConfig.isAllowIdleTimeoutOverwrite(),
                                "IDLE_TIMEOUT_UNIT_NULL",
                                "IDLE_TIMEOUT_OVERWRITE_FORBIDDEN");

                long taskTimeoutMs =
                        getTimeoutMs(taskTimeout, unit, pgxConfig.getSessionTaskTimeoutSecs(),
                                pgxConfig.isAllowTaskTimeoutOverwrite(),
                                "TASK_TIMEOUT_UNIT_NULL",
                                "TASK_TIMEOUT_OVERWRITE_FORBIDDEN");

                // The random UUID is URL-encoded and lower-cased by NameGenerator to form the id
                // used by later requests.
                String sessionId = NameGenerator.urlEncode(UUID.randomUUID().toString());
                Session session = new Session(pgxConfig, sessionId, source, idleTimeoutMs, taskTimeoutMs, baseURI);
                server.registerSession(session);
                // A zero or negative idle timeout schedules no tick, so the session never idles
                // out; the debug output below is also written only in this case.
                if (idleTimeoutMs > 0) {
                    Runnable timeoutTick = new TimeoutTick(session);
                    // The tick repeats every idleTimeoutMs; its handle is kept on the session so
                    // removeSession can cancel it.
                    session.timeoutTask =
                            executionManager
                                    .scheduleAtFixedRate(timeoutTick, session.idleTimeoutMs, TimeUnit.MILLISECONDS);
                    if (LOG.isDebugEnabled()) {
                        long idleTimeoutSecs = TimeUnit.SECONDS.convert(session.idleTimeoutMs, TimeUnit.MILLISECONDS);
                        long taskTimeoutSecs = TimeUnit.SECONDS.convert(session.taskTimeoutMs, TimeUnit.MILLISECONDS);
                        LOG.debug("session " + sessionId + " scheduled to time out " + idleTimeoutSecs +
                                "s from now. Task timeout set to " + taskTimeoutSecs + "s");
                        LOG.debug(source + " session created: " + sessionId);
                    }
                }
                return sessionId;
            }


            // Resolves one timeout to milliseconds. With no value it uses the default, e.g. 300 s
            // gives 300000 ms. Otherwise a unit is required and the value is compared with the
            // default in whole seconds: 300000 MILLISECONDS equals 300 and is accepted even when
            // overwriting is forbidden, while 60 SECONDS against a 300 default is rejected unless
            // allowed. The result is always converted from the given value.
            private long getTimeoutMs(Long given, TimeUnit unit, int defaultSecs, boolean allowOverwrite,
                                      String unitNullErrorMsg, String overwriteForbiddenErrorMsg) {
                if (given == null) {
                    //No timeout given: use default config.
                    return TimeUnit.MILLISECONDS.convert(defaultSecs, TimeUnit.SECONDS);
                } else {
                    if (unit == null) {
                        throw new IllegalArgumentException(ErrorMessages.getMessage(unitNullErrorMsg));
                    }
                    if (unit.toSeconds(given) != defaultSecs) {
                        //A value is given, which does not equal the default.
                        if (!allowOverwrite) {
                            throw new IllegalArgumentException(ErrorMessages.getMessage(overwriteForbiddenErrorMsg));
                        }
                    }
                    return unit.toMillis(given);
                }
            }

            // Runs on each tick. A session with submitted work is left alone, a RELEASED one
            // becomes IDLE, and one still IDLE on the following tick is destroyed. If its state
            // does not change, an unused session is therefore removed between one and two idle
            // periods after its release.
            final class TimeoutTick implements Runnable {

                private final Session session;

                TimeoutTick(Session session) {
                    this.session = session;
                }

                @Override
                public void run() {
                    String logPrefix = null;
                    if (LOG.isDebugEnabled()) {
                        logPrefix = "[TIME-OUT TICK] " + session.getId() + " (" + session.getState().name() + "): ";
                    }
                    switch (session.getState()) {
                        case SUBMITTED:
                            LOG.debug("{} wait for next tick", logPrefix);
                            break;
                        case RELEASED:
                            LOG.debug("{} set to IDLE and wait for next tick", logPrefix);
                            session.setState(TaskQueue.State.IDLE);
                            break;
                        case IDLE:
                            LOG.debug("{} session has timed out -> destroy task on queue", logPrefix);
                            destroySession(session.getId());
                            break;
                        // Any other state, such as TERMINATING, is logged as an error and left
                        // unchanged.
                        default:
                            LOG.error("{} invalid session state {}", logPrefix, session.getState());
                    }
                }
            }
        });
    }

    /**
     * Also called by TimeoutTick; the queued function removes the session through the server when
     * it runs.
     */
    public synchronized PgxFuture<Void> destroySession(String sessionId) {
        return Server.enqueue(new FunctionRequest<Void>(sessionId, TaskType.DESTROY_SESSION, (session,
                task) -> {
            assert Server.inSync();
            server.removeSession(session);
            return null;
        }) {
            // Puts this request at the front of the session's queue instead of the back, so
            // destruction runs before tasks already waiting there.
            @Override
            public void doEnq() {
                getSession().addTaskFirst(this);
            }
        });
    }

    @Override
    public PgxFuture<Object> getExecutionEnvironment(String sessionId, PoolType poolType,
                                                     ExecutionEnvironmentField field) {
        // The environment value is read from the session when the request executes, not when this
        // method is called.
        return Server.enqueue(new FunctionRequest<Object>(sessionId, TaskType.GET_ENVIRONMENT, (session, task) -> {
            assert Server.inSync();
            return session.getEnvironment(poolType, field);
        }));
    }

    @Override
    public PgxFuture<Void> updateExecutionEnvironment(String sessionId, PoolType poolType,
                                                      ExecutionEnvironmentField field, Object value) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.SET_ENVIRONMENT, (session, task) -> {
            session.updateEnvironment(poolType, field, value);
        }));
    }

}
