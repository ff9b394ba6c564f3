/*
 * Lets a task reach the job a pool started for it. Every method has a no-op default, so
 * DEFAULT_TASK_CONTROL never cancels, always reports not cancelled and returns null parallelism,
 * which Task replaces with the default task-context parallelism.
 */
package oracle.pgx.engine.exec;

/**
 * An interface for a job handle which allows to interact with the job while it is running, e.g. to query its status or
 * do some tuning.
 */
public interface TaskControl {
    /**
     * Returns a TaskControl which does nothing. Useful if there is no need to interact with the spawned job.
     */
    TaskControl DEFAULT_TASK_CONTROL = new TaskControl() {
    };

    /**
     * Cancels the job if it is running. If this job hasn't started running, it won't start running.
     */
    default void cancel() {
    }

    /**
     * @return True if this job has been cancelled, otherwise false.
     */
    default boolean isCancelled() {
        return false;
    }

    /**
     * @return The number of threads that are currently used to run this job, or null if unknown.
     */
    default Integer getParallelism() {
        return null;
    }
}
