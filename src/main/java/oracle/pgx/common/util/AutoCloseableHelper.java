/*
 * The three public overloads turn an array, iterable or stream into an iterator and pass it to one
 * private loop. That loop carries the first failure through every close call and rethrows it at
 * the end. Runtime exceptions and errors propagate as they are, while checked exceptions are
 * wrapped.
 */
package oracle.pgx.common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Closes several resources at once. Every non-null resource is closed even when an earlier one
 * fails; the first failure is thrown afterwards with the later ones added as suppressed.
 */
public final class AutoCloseableHelper {

    private AutoCloseableHelper() {
    }

    public static void closeAll(AutoCloseable... resources) {
        closeAll(Arrays.asList(resources).iterator());
    }

    public static void closeAll(Iterable<? extends AutoCloseable> resources) {
        closeAll(resources.iterator());
    }

    public static void closeAll(Stream<? extends AutoCloseable> resources) {
        closeAll(resources.iterator());
    }

    private static void closeAll(Iterator<? extends AutoCloseable> resources) {
        // Holds the first exception seen and stays null until a close throws.
        Throwable failure = null;
        while (resources.hasNext()) {
            failure = close(resources.next(), failure);
        }
        rethrow(failure);
    }

    /**
     * Returns the failure to carry on: unchanged for a null resource or a clean close, the new
     * exception if it is the first, otherwise the first one with the new one added as suppressed.
     * For example, closes throwing A and then B give A with B suppressed.
     */
    private static Throwable close(AutoCloseable resource, Throwable failure) {
        if (resource == null) {
            return failure;
        }
        try {
            resource.close();
        } catch (Throwable t) {
            if (failure == null) {
                return t;
            }
            failure.addSuppressed(t);
        }
        return failure;
    }

    /**
     * Does nothing when nothing failed. A checked exception becomes the cause of an
     * IllegalStateException, because closeAll declares none.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        } else if (failure instanceof Error) {
            throw (Error) failure;
        } else if (failure != null) {
            throw new IllegalStateException("closing a resource failed", failure);
        }
    }
}
