package oracle.pgx.config;

/**
 * Settings fixed at build time.
 */
public final class StaticConfig {

    private static final StaticConfig INSTANCE = new StaticConfig();

    private StaticConfig() {
    }

    public static StaticConfig get() {
        return INSTANCE;
    }

    /**
     * @return false for a development (snapshot) version
     */
    public boolean isRelease() {
        return !VersionConfig.VERSION.endsWith("-SNAPSHOT");
    }
}
