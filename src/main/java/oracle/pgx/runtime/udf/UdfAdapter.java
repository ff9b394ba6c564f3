package oracle.pgx.runtime.udf;

import com.google.common.primitives.Primitives;

/**
 * What an analysis gets for each UDF it calls: its constructor takes one adapter per external
 * method, so the interface name in the metadata is {@code UdfAdapter}.
 */
public class UdfAdapter {

    private final Class<?> returnType;
    private final UdfExecutor executor;
    private final UdfEvaluationContext context;

    private UdfAdapter(Class<?> returnType, UdfExecutor executor, UdfEvaluationContext context) {
        this.returnType = Primitives.wrap(returnType);
        this.executor = executor;
        this.context = context;
    }

    public static UdfAdapter createUdfAdapter(Class<?> returnType, UdfExecutor executor, UdfEvaluationContext context) {
        return new UdfAdapter(returnType, executor, context);
    }

    /**
     * Calls the UDF.
     *
     * @throws IllegalStateException if the evaluation context is closed
     * @throws ClassCastException if the UDF returns a value of another type than declared
     */
    public Object call(Object... args) {
        if (context.isClosed()) {
            throw new IllegalStateException("UDF " + executor.getUdf() + " called after its evaluation ended");
        }
        return returnType.cast(executor.execute(args));
    }
}
