package oracle.pgx.engine.pgql;

import java.util.Collection;
import java.util.List;

import oracle.pgx.api.CompileException;
import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.Operation;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.BindValue;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.config.internal.PgqlOption;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.querycomp.codegen.CodeGenerateException;
import oracle.pgx.runtime.queryplan.QueryPlanException;

/**
 * This is the interface between PGQL and PGX for executing queries
 */
public interface PgqlQueryManager {
    /**
     * Run a query with the given graph, query string, and pattern matching semantic.
     *
     * @param session Session object associated with the PGQL task
     * @param graphName Graph name that is associated with the PGQL task
     * @param query String version of a PGQL query to be run
     * @param patternMatchingSemantic Pattern Matching Semantic PGQL option
     */
    PgqlResultSetProxy run(TaskContext taskContext, Session session, String graphName, String query, PatternMatchingSemantic patternMatchingSemantic)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException;

    /**
     * Run a query with the given graph and query string.
     *
     * @param session Session object associated with the PGQL task
     * @param query String version of a PGQL query to be run
     */
    PgqlResultSetProxy run(TaskContext taskContext, Session session, String query)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException;

    /**
     * Run a query with the given graph, query string, and list of PGQL options
     *
     * @param session Session object associated with the PGQL task
     * @param query String version of a PGQL query to be run
     * @param pgqlOptions List of PGQL options
     */
    PgqlResultSetProxy run(TaskContext taskContext, Session session, String query, List<PgqlOption> pgqlOptions)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException;

    /**
     * Run a query with the given graph, graph name, query string, and list of PGQL options
     *
     * @param session Session object associated with the PGQL task
     * @param graphName Graph name that is associated with the PGQL task
     * @param query String version of a PGQL query to be run
     * @param pgqlOptions List of PGQL options
     */
    PgqlResultSetProxy run(TaskContext taskContext, Session session, String graphName, String query, List<PgqlOption> pgqlOptions)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException;

    /**
     * Explain a query with the given graph, graph name and query string.
     *
     * @param session Session object associated with the PGQL task
     * @param graphName Name of the graph associated with the PGQL task
     * @param query String version of a PGQL query to be explained
     */
    Operation explain(TaskContext taskContext, Session session, String graphName, String query) throws CompileException,
                          MalformedQueryException, QueryPlanException;

    /**
     * Explain a query with the given graph and query string.
     *
     * @param session Session object associated with the PGQL task
     * @param query String version of a PGQL query to be explained
     */
    Operation explain(TaskContext taskContext, Session session, String query) throws CompileException,
                          MalformedQueryException, QueryPlanException;

    /**
     * Prepares a PGQL query with the given graph and query string.
     *
     * @param session Session object associated with the PGQL task
     * @param query String version of a PGQL query to be prepared
     */
    PreparedStatementProxy prepare(Session session, String query)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException;

    /**
     * Prepares a PGQL query with the given graph, graph name and query string.
     *
     * @param session Session object associated with the PGQL task
     * @param graphName Name of the graph associated with the PGQL task
     * @param query String version of a PGQL query to be prepared
     */
    PreparedStatementProxy prepare(Session session, String graphName, String query)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException,CodeGenerateException;

    /**
     * Run a query with the given graph, query string, and bind values.
     *
     * @param session Session object associated with the PGQL task
     * @param graphName Graph name that is associated with the PGQL task
     * @param query String version of a PGQL query to be run
     * @param bindValues List of PGQL bind values that are already created
     */
    PgqlResultSetProxy run(TaskContext taskContext, Session session, String graphName, String query, BindValue[] bindValues)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException;

    /**
     * Return a list of graph names to be retrieved
     *
     * @param session Session object associated with the PGQL task
     * @param query String version of a PGQL query to be run
     */
    Collection<String> extractGraphNames(Session session, String query) throws CompileException, MalformedQueryException;

    /**
     * Destroy a result set
     *
     * @param session Session object associated with the PGQL task
     * @param resultSetName Name of the result set to be destroyed
     */
    void destroyResultSet(Session session, String resultSetName);

    /**
     * Destroy a prepared statement
     *
     * @param session Session object associated with the PGQL task
     * @param preparedStatementName Name of the prepared statement to be destroyed
     */
    void destroyPreparedStatement(Session session, String preparedStatementName);

    /**
     * Removes all local resources created for this session
     * @param session Session that is being destroyed
     */
    void onDestroySession(Session session);
}
