package oracle.pgql.lang;

/**
 * A query text that cannot be parsed or resolved; the message says where and why.
 */
public class PgqlException extends Exception {

    public PgqlException(String message) {
        super(message);
    }
}
