package oracle.pgx.common.util.function;

/**
 * A {@link Runnable} that may throw a checked exception.
 */
@FunctionalInterface
public interface RunnableWithException<E extends Throwable> {

    void runWithException() throws E;
}
