package oracle.pgx.engine.exec;

import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;

/**
 * Admin task which is queued on the server's admin queue and is not bound to a session.
 */
public abstract class AdminTask<T> extends Task<T> {

    /**
     * Constructor of AdminTask.
     *
     * @param type task type
     */
    public AdminTask(TaskType type) {
        super(type);
    }

    @Override
    public Session getSession() {
        // Admin tasks carry no session, so callers of getSession must handle null here.
        return null;
    }

    @Override
    public TaskQueue getTaskQueue() {
        // Queued on the server's admin queue rather than a session queue.
        return Server.get().getAdminQueue();
    }
}
