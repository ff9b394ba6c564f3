package oracle.pgx.config;

/**
 * Version of the engine.
 */
public final class VersionConfig {

    public static final String VERSION = "1.0.0";

    private VersionConfig() {
    }
}
