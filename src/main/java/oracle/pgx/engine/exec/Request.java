package oracle.pgx.engine.exec;

import java.util.Optional;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.UpdateConsistencyModel;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.SessionEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execution unit that is linked to a session.
 * These execution units are queued on the session, which ensures a serial execution on the given session.
 *
 * @param <T> return type of the request call that is executed within {@link Request#doCall()}
 */
public abstract class Request<T> extends Task<T> {

    private static final Logger LOG = LoggerFactory.getLogger(Request.class);

    protected final Session session;

    private BiPredicate<Session, ? super Request<T>> isReadyPredicate;

    private BiConsumer<Session, ? super Request<T>> rollbackAction;

    private final WorkloadCharacteristicSet combinedWorkloadCharacteristics;
    private final UpdateConsistencyModel sessionUpdateConsistencyModel;

    private ScheduledFuture<?> taskTimeoutFuture;

    /**
     * Constructor of Request.
     *
     * @param sessionId session id
     * @param taskType task type
     * @param additionalWorkloadCharacteristics A set of additional workload characteristics for
     *                                  executing a call as a {@link Request}
     */
    protected Request(String sessionId, TaskType taskType, WorkloadCharacteristicSet additionalWorkloadCharacteristics) {
        super(sessionId, taskType, additionalWorkloadCharacteristics);
        // A null session id is rejected only when assertions are enabled.
        assert sessionId != null;
        Server server = Server.get();
        // With no server the request is already failed at construction and never gets a session.
        if (server == null) {
            completeExceptionally(new RejectedExecutionException(
                    ErrorMessages.getMessage("TASK_REJECTED_SHUTTING_DOWN")));
            session = null;
        } else {
            session = server.getSession(sessionId);
            // An unknown session id fails the request immediately, but the object is still
            // constructed with a null session.
            if (session == null) {
                completeExceptionally(new RejectedExecutionException(
                        ErrorMessages.getMessage("SESSION_NOT_FOUND", sessionId)));
            }
        }

        WorkloadCharacteristicSet workloadCharacteristics = super.getWorkloadCharacteristics();
        // The session's own workload characteristics, if any, are combined with the request's, and
        // a null or missing session leaves the request's own set unchanged.
        combinedWorkloadCharacteristics = Optional.ofNullable(session)
                .map(Session::getSessionEnvironment)
                .flatMap(SessionEnvironment::getWorkloadCharacteristics)
                .map(workloadCharacteristics::combine)
                .orElse(workloadCharacteristics);

        // The update consistency model is fixed at construction from the session environment, and
        // is null when there is no session.
        sessionUpdateConsistencyModel = session != null ?
                session.getSessionEnvironment().getUpdateConsistencyModel() : null;
    }

    /**
     * Constructor of Request.
     *
     * @param sessionId session ID
     * @param type task type
     */
    protected Request(String sessionId, TaskType type) {
        this(sessionId, type, null);
    }

    @Override
    protected void onDoneExec() {
        super.onDoneExec();
        assert taskInfo.getExecMs() >= 0;

        // Analysis execution time is added to the session's total.
        if (getWorkloadCharacteristics().isAnalysis()) {
            getSession().analysisMs += taskInfo.getExecMs();
        }
        // A pending timeout is cancelled so that it cannot cancel a request that has already
        // finished.
        if (taskTimeoutFuture != null && !taskTimeoutFuture.isDone()) {
            boolean success = taskTimeoutFuture.cancel(true);
            assert success;
        }
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public TaskQueue getTaskQueue() {
        return getSession();
    }

    @Override
    public void onSubmit() {
        // The timeout applies only when it is positive and the call does not run on the server
        // thread.
        if (session.taskTimeoutMs > 0 && !getWorkloadCharacteristics().isServerThreadCall()) {
            taskTimeoutFuture = Server.get().getExecutionManager().schedule(() -> {
                LOG.info(getType() + " timed out -> cancel");
                // The task is cancelled with interruption when the session's timeout expires.
                cancel(true);
            }, session.taskTimeoutMs, TimeUnit.MILLISECONDS);
            LOG.debug("scheduled request to time out " + session.taskTimeoutMs + "ms from now");
        }
        // The session records this request as its current task on every submit.
        getSession().setCurrentTask(this);
    }

    @Override
    public boolean isReady() {
        // Without a custom predicate, the default Task readiness rule applies.
        if (isReadyPredicate == null) {
            return super.isReady();
        }
        return isReadyPredicate.test(session, this);
    }

    @Override
    protected void rollback() {
        super.rollback();
        // The optional rollback action runs after the base rollback.
        if (rollbackAction != null) {
            rollbackAction.accept(session, this);
        }
    }

    /**
     * Get predicate to test readiness of a request. This predicate shall turn into true only when the necessary
     * conditions are met for this request to get executed.
     *
     * @return isReadyPredicate
     */
    public final BiPredicate<Session, ? super Request<T>> getIsReadyPredicate() {
        return isReadyPredicate;
    }

    /**
     * Set predicate to test readiness of a request. This predicate shall turn into true only when the necessary
     * conditions are met for this request to get executed.
     *
     * @param isReadyPredicate predicate that the session can be tested against to determine if the task can be executed
     * @return the request
     */
    public final Request<T> setIsReadyPredicate(BiPredicate<Session, ? super Request<T>> isReadyPredicate) {
        this.isReadyPredicate = isReadyPredicate;
        return this;
    }

    /**
     * Get rollback action that is called when the request is rolled back.
     *
     * @return rollback action
     */
    public final BiConsumer<Session, ? super Request<T>> getRollbackAction() {
        return rollbackAction;
    }

    /**
     * Set action to rollback the session.
     *
     * @param rollbackAction action that will be called when the request is rolled back
     * @return the request
     */
    public final Request<T> setRollbackAction(BiConsumer<Session, ? super Request<T>> rollbackAction) {
        this.rollbackAction = rollbackAction;
        return this;
    }

    @Override
    public WorkloadCharacteristicSet getWorkloadCharacteristics() {
        return combinedWorkloadCharacteristics;
    }

    @Override
    public UpdateConsistencyModel getUpdateConsistencyModel() {
        return sessionUpdateConsistencyModel;
    }
}
