package oracle.pgx.common;

/**
 * A named resource (graph, property, collection, ...) does not exist.
 */
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
