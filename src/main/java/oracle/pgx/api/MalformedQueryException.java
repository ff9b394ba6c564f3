package oracle.pgx.api;

/**
 * Thrown when a PGQL query is not well formed; the message holds the parser's messages.
 */
public class MalformedQueryException extends Exception {

    public MalformedQueryException(String message) {
        super(message);
    }
}
