package oracle.pgx.runtime.udf;

/**
 * The span of one evaluation (an analysis run or a query) during which UDFs may be called; after
 * {@link #close()} the adapters bound to it refuse calls.
 */
public final class UdfEvaluationContext implements AutoCloseable {

    private volatile boolean closed;

    private UdfEvaluationContext() {
    }

    public static UdfEvaluationContext create() {
        return new UdfEvaluationContext();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
