/*
 * Pairs a PGQL result-set proxy with the cached prepared statement it belongs to; the constructor
 * only stores both references and does not add itself to that statement's result-set collection.
 */
package oracle.pgx.engine.pgql;

public class CachedPgqlResultSet {
    private final PgqlResultSetProxyImpl resultSet;
    private final CachedPreparedStatement cachedPreparedStatement;

    public CachedPgqlResultSet(PgqlResultSetProxyImpl resultSet, CachedPreparedStatement cachedPreparedStatement) {
        this.resultSet = resultSet;
        this.cachedPreparedStatement = cachedPreparedStatement;
    }

    public PgqlResultSetProxyImpl getResultSet() {
        return resultSet;
    }

    public CachedPreparedStatement getPreparedStatement() {
        return cachedPreparedStatement;
    }
}
