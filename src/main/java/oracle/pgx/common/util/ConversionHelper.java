package oracle.pgx.common.util;

/**
 * Unit conversions for sizes and durations as reported by the admin API.
 */
public final class ConversionHelper {

    private static final double BYTES_PER_MB = 1024.0 * 1024.0;

    private ConversionHelper() {
    }

    /**
     * @return the number of bytes in megabytes (1 MB = 1024 * 1024 bytes)
     */
    public static double toMB(long bytes) {
        return bytes / BYTES_PER_MB;
    }

    /**
     * @return the number of milliseconds in seconds
     */
    public static double toSeconds(long millis) {
        return millis / 1000.0;
    }
}
