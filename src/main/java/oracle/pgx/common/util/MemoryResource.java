package oracle.pgx.common.util;

/**
 * A resource holding memory that must be given back by {@link #close()}; closing does not throw
 * checked exceptions.
 */
public interface MemoryResource extends AutoCloseable {

    @Override
    void close();
}
