package oracle.pgx.api.internal;

/**
 * The result set of a PGQL query held by the engine.
 */
public interface PgqlResultSetProxy {
}
