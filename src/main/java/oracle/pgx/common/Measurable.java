package oracle.pgx.common;

/**
 * Something whose memory footprint can be measured.
 */
public interface Measurable {

    /**
     * @return the memory held, in bytes
     */
    long getSizeInBytes();

    /**
     * @return whether the memory must be freed explicitly rather than left to the garbage collector
     */
    default boolean needsDeallocation() {
        return false;
    }
}
