package oracle.pgx.common;

/**
 * Binary memory units (1 KB = 1024 bytes).
 */
public enum MemoryUnit {
    BYTE(1L),
    KILOBYTE(1L << 10),
    MEGABYTE(1L << 20),
    GIGABYTE(1L << 30);

    private final long bytes;

    MemoryUnit(long bytes) {
        this.bytes = bytes;
    }

    /**
     * @return the given amount of this unit in megabytes
     */
    public double toMegabytes(double amount) {
        return amount * bytes / MEGABYTE.bytes;
    }
}
