package oracle.pgx.config;

/**
 * The part of the engine configuration the runtime needs: parallelism and off-heap memory.
 */
public final class RuntimeConfig {

    private final int parallelism;
    private final int maxOffHeapSize;
    private final MemoryAllocationStrategy memoryAllocator;

    public RuntimeConfig(int parallelism, int maxOffHeapSize, MemoryAllocationStrategy memoryAllocator) {
        this.parallelism = parallelism;
        this.maxOffHeapSize = maxOffHeapSize;
        this.memoryAllocator = memoryAllocator;
    }

    public int getParallelism() {
        return parallelism;
    }

    /**
     * @return the maximum off-heap memory in megabytes
     */
    public int getMaxOffHeapSize() {
        return maxOffHeapSize;
    }

    public MemoryAllocationStrategy getMemoryAllocator() {
        return memoryAllocator;
    }
}
