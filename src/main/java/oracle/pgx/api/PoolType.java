package oracle.pgx.api;

/**
 * The pools tasks run in. Pool threads carry {@link #getName()} in their names, so no name contains another.
 */
public enum PoolType {
    ANALYSIS_POOL("analysis-pool"),
    FAST_TRACK_ANALYSIS_POOL("fast-track-pool"),
    IO_POOL("io-pool"),
    SERVER_THREAD("server-thread");

    private final String name;

    PoolType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
