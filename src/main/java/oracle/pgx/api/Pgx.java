package oracle.pgx.api;

/**
 * Entry constants of the API.
 */
public final class Pgx {

    /**
     * Base URL of the engine running in the same JVM.
     */
    public static final String EMBEDDED_URL = "embedded:/";

    private Pgx() {
    }
}
