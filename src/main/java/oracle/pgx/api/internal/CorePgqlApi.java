/*
 * Session-scoped PGQL operations: run a query, explain its plan, prepare a statement and run it
 * with bind values, fetch a result set or turn it into a frame, and destroy result sets and
 * prepared statements. Querying, explaining and preparing each come in an overload with a graph
 * name and one without.
 */
package oracle.pgx.api.internal;

import java.util.List;

import oracle.pgx.api.Operation;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.BindValue;
import oracle.pgx.config.internal.PgqlOption;

/** Core operations that run, explain and prepare PGQL queries. */
public interface CorePgqlApi {

    PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String graphName, String pgqlString,
            List<PgqlOption> pgqlOptions);

    PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String pgqlString, List<PgqlOption> pgqlOptions);

    PgxFuture<Operation> explainPgql(String sessionId, String graphName, String pgqlString);

    PgxFuture<Operation> explainPgql(String sessionId, String pgqlString);

    /**
     * The statement is referenced by the id from a PreparedStatementProxy that preparePgql
     * produced.
     */
    PgxFuture<PgqlResultSetProxy> executePreparedStatement(String sessionId, String graphName,
            String preparedStatementId, BindValue[] bindValues);

    PgxFuture<PreparedStatementProxy> preparePgql(String sessionId, String graphName, String pgqlString);

    PgxFuture<PreparedStatementProxy> preparePgql(String sessionId, String pgqlString);

    /**
     * Result sets are kept by id, and a ResultSetFilter names the same id to use one of their
     * columns as a filter.
     */
    PgxFuture<PgqlResultSetProxy> getPgqlResultSet(String sessionId, String resultSetId);

    PgxFuture<FrameMetaData> createFrameFromPgqlResult(String sessionId, String resultSetId);

    PgxFuture<Void> destroyPgqlResultSet(String sessionId, String resultSetId);

    PgxFuture<Void> destroyPreparedStatement(String sessionId, String preparedStatementId);
}
