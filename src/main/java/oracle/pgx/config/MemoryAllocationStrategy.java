package oracle.pgx.config;

/**
 * How off-heap memory is allocated.
 */
public enum MemoryAllocationStrategy {
    BASIC_ALLOCATOR,
    ENTERPRISE_ALLOCATOR
}
