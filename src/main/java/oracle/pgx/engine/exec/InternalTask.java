package oracle.pgx.engine.exec;

import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;

/**
 * Internal task which is queued on the server's internal queue and is not bound to a session.
 */
public abstract class InternalTask<T> extends Task<T> {

    /**
     * Constructor of InternalTask.
     *
     * @param type task type
     */
    public InternalTask(TaskType type) {
        super(type);
    }

    @Override
    public Session getSession() {
        return null;
    }

    @Override
    public TaskQueue getTaskQueue() {
        return Server.get().getInternalQueue();
    }
}
