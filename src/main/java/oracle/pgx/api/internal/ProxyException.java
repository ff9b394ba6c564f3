package oracle.pgx.api.internal;

/**
 * Thrown when a proxy can no longer reach its data, e.g. after its session was destroyed or the data was freed.
 */
public class ProxyException extends RuntimeException {

    public ProxyException(String message) {
        super(message);
    }
}
