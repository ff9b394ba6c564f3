package oracle.pgx.common;

/**
 * A worker of a parallel loop failed; the cause is the worker's exception.
 */
public class ParallelExecutionException extends RuntimeException {

    public ParallelExecutionException(Throwable cause) {
        super(cause);
    }
}
