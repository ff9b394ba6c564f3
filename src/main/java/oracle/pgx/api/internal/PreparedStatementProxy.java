package oracle.pgx.api.internal;

/**
 * A prepared PGQL statement held by the engine.
 */
public interface PreparedStatementProxy {

    String getId();
}
