package oracle.pgx.common.util.function;

/**
 * A {@link java.util.function.BiConsumer} that may throw a checked exception.
 */
@FunctionalInterface
public interface BiConsumerWithException<T, U, E extends Throwable> {

    void acceptWithException(T t, U u) throws E;
}
