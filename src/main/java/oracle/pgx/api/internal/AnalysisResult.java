/*
 * Mutable holder for one analysis run, filled through setters: the typed return value, success and
 * cancellation flags, the failure if one was thrown, and the run time in milliseconds.
 */
package oracle.pgx.api.internal;

/**
 * The outcome of running an analysis: its return value or the failure, and how long it ran.
 */
public class AnalysisResult<T> {

    /**
     * Stays null until set. Runs that pass Void as the expected type, such as the built-in
     * algorithms, carry no value here.
     */
    private T returnValue;
    private boolean success;
    private boolean canceled;
    private Throwable exception;
    private long executionTimeMs;

    public T getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(T returnValue) {
        this.returnValue = returnValue;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public long getExecutionTimeMs() {
        return executionTimeMs;
    }

    public void setExecutionTimeMs(long executionTimeMs) {
        this.executionTimeMs = executionTimeMs;
    }
}
