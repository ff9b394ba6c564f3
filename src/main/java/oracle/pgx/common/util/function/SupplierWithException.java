package oracle.pgx.common.util.function;

/**
 * A {@link java.util.function.Supplier} that may throw a checked exception.
 */
@FunctionalInterface
public interface SupplierWithException<T, E extends Throwable> {

    T getWithException() throws E;
}
