package oracle.pgx.common.util.function;

/**
 * A {@link java.util.function.BiFunction} that may throw a checked exception.
 */
@FunctionalInterface
public interface BiFunctionWithException<T, U, R, E extends Throwable> {

    R applyWithException(T t, U u) throws E;
}
