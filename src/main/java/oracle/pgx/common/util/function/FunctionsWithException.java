package oracle.pgx.common.util.function;

import java.util.function.Supplier;

/**
 * Turns the throwing functional interfaces into the plain java.util.function ones. A checked
 * exception thrown by the lifted function passes through unchanged (it is not wrapped), so callers
 * that declare it can still catch it.
 */
public final class FunctionsWithException {

    private FunctionsWithException() {
    }

    public static <T> Supplier<T> liftSupplier(SupplierWithException<T, ?> supplier) {
        return () -> {
            try {
                return supplier.getWithException();
            } catch (Throwable t) {
                throw FunctionsWithException.<RuntimeException>sneakyThrow(t);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneakyThrow(Throwable t) throws X {
        throw (X) t;
    }
}
