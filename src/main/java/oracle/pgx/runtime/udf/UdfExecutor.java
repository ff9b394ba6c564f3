package oracle.pgx.runtime.udf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the Java method of a UDF by reflection.
 */
public class UdfExecutor {

    private final Udf udf;
    private final Method method;

    public UdfExecutor(Udf udf, Method method) {
        this.udf = udf;
        this.method = method;
    }

    public Udf getUdf() {
        return udf;
    }

    /**
     * Runs the UDF; an exception it throws is rethrown as is if unchecked, else wrapped.
     */
    public Object execute(Object... args) {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("UDF " + udf + " failed: " + cause.getMessage(), cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("UDF " + udf + " cannot be called", e);
        }
    }
}
