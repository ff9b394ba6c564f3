/*
 * Routes PGQL requests from a session to the PGQL query manager by wrapping each call in a request
 * that `Server.enqueue` schedules, with the session resolved from its id. Running a query takes
 * two steps. First, an EXTRACT_PGQL_GRAPH_NAMES request finds every graph the query touches. Then
 * the QUERY_PGQL request is enqueued through `GraphTaskLocking` with those names, and each stage
 * is tied to the returned promise via `cancelOn`. Building a frame from a result set also takes
 * two steps: a conversion request, then a frame cache update. Explaining, preparing and destroying
 * each take a single request.
 */
package oracle.pgx.engine;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import oracle.pgx.api.CompileException;
import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.Operation;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.CorePgqlApi;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.BindValue;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.config.internal.PgqlOption;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.CachedRowTable;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.pgql.CachedPgqlResultSet;
import oracle.pgx.engine.pgql.PgqlQueryManager;
import oracle.pgx.engine.pgql.PgqlResultSetToFrameConverter;
import oracle.pgx.engine.refresh.GraphTaskLocking;

/**
 * The PGQL submodule delegates all the PGQL related functionality: running PGQL queries,
 * explaining them, and managing PGQL result sets.
 */
public class CorePgqlImpl implements CorePgqlApi {

    /**
     * Does the PGQL work itself for every request below: graph-name extraction, running,
     * explaining, preparing and destroying.
     */
    private final PgqlQueryManager pgqlQueryManager;

    /**
     * Used here only to lock graphs for queries and to register converted frames.
     */
    private final InstanceManager instanceManager;

    @Inject
    public CorePgqlImpl(PgqlQueryManager pgqlQueryManager, InstanceManager instanceManager) {
        this.pgqlQueryManager = pgqlQueryManager;
        this.instanceManager = instanceManager;
    }

    /**
     * Wraps a non-null semantic in a one-element option list. For example, a null semantic leaves
     * the list null, and the overload below turns it into an empty list, so the query runs with no
     * options.
     */
    public PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String graphName, String pgqlString,
                                                   PatternMatchingSemantic patternMatchingSemantic) {
        List<PgqlOption> pgqlOptions = null;
        if (patternMatchingSemantic != null) {
            pgqlOptions = Collections.singletonList(new PgqlOption.PgqlPatternMatchingSemanticOption(patternMatchingSemantic));
        }

        return queryPgql(sessionId, graphName, pgqlString, pgqlOptions);
    }

    /**
     * The explicitly named graph is locked together with every graph the query text names, so the
     * query cannot start until all of them are locked.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String graphName, String pgqlString,
                                                   List<PgqlOption> pgqlOptions) {
        // The lambda needs an effectively final variable, and null options become an empty list so
        // the manager never sees null.
        List<PgqlOption> finalPgqlOptions = pgqlOptions == null ? Collections.emptyList() : pgqlOptions;
        FunctionRequest<PgqlResultSetProxy> task = new FunctionRequest<>(sessionId, TaskType.QUERY_PGQL,
                (session, request) -> pgqlQueryManager.run(request, session,
                        graphName, pgqlString, finalPgqlOptions));

        PgxFuture<PgqlResultSetProxy> promise = new PgxFuture<>();

        // The name-extraction request must finish before locking, because the lock set is only
        // known once the query has been parsed. A compile or malformed-query failure in that step
        // happens before the QUERY_PGQL task is enqueued.
        return Server.enqueue(new FunctionRequest<String[]>(sessionId, TaskType.EXTRACT_PGQL_GRAPH_NAMES,
                (session,
                 request) -> getGraphNames(graphName, pgqlString, session))).cancelOn(promise)
                .thenCompose(graphNames -> GraphTaskLocking.enqueueWithGraphLocking(sessionId, task, instanceManager,
                        graphNames).cancelOn(promise)).cancelOn(promise).thenComplete(promise);
    }

    /**
     * Runs inside the extraction request, so the session is already resolved. Parse errors surface
     * here as `CompileException` or `MalformedQueryException`.
     */
    private String[] getGraphNames(String graphName, String pgqlString, Session session)
            throws CompileException, MalformedQueryException {
        Collection<String> graphNames = pgqlQueryManager.extractGraphNames(session, pgqlString);
        // Adds the caller's graph even when the query text does not name it, because the query
        // runs against that graph. This relies on the collection returned by `extractGraphNames`
        // accepting additions.
        graphNames.add(graphName);
        return graphNames.toArray(new String[0]);
    }

    /**
     * Unlike the graph-bound overloads, this one locks only the graphs named in the query text
     * itself.
     */
    public PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String pgqlString) {
        FunctionRequest<PgqlResultSetProxy> task = new FunctionRequest<>(sessionId, TaskType.QUERY_PGQL,
                (session, request) -> pgqlQueryManager.run(request, session,
                        pgqlString));

        PgxFuture<PgqlResultSetProxy> promise = new PgxFuture<>();
        return Server
                .enqueue(new FunctionRequest<String[]>(sessionId, TaskType.EXTRACT_PGQL_GRAPH_NAMES,
                        (session,
                         request) -> pgqlQueryManager.extractGraphNames(session, pgqlString)
                                .toArray(new String[0])))
                .cancelOn(promise)
                .thenCompose(graphNames -> GraphTaskLocking.enqueueWithGraphLocking(sessionId, task, instanceManager,
                        graphNames).cancelOn(promise))
                .cancelOn(promise)
                .thenComplete(promise);
    }

    /**
     * Same flow as the variant without options, with null options replaced by an empty list for
     * the captured lambda.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> queryPgql(String sessionId, String pgqlString, List<PgqlOption> pgqlOptions) {
        List<PgqlOption> finalPgqlOptions = pgqlOptions == null ? Collections.emptyList() : pgqlOptions;
        FunctionRequest<PgqlResultSetProxy> task = new FunctionRequest<>(sessionId, TaskType.QUERY_PGQL,
                (session,
                        request) -> pgqlQueryManager.run(request, session, pgqlString, finalPgqlOptions));

        PgxFuture<PgqlResultSetProxy> promise = new PgxFuture<>();
        return Server
                .enqueue(new FunctionRequest<String[]>(sessionId, TaskType.EXTRACT_PGQL_GRAPH_NAMES,
                        (session,
                         request) -> pgqlQueryManager.extractGraphNames(session, pgqlString)
                                .toArray(new String[0])))
                .cancelOn(promise)
                .thenCompose(graphNames -> GraphTaskLocking.enqueueWithGraphLocking(sessionId, task, instanceManager,
                        graphNames).cancelOn(promise))
                .cancelOn(promise)
                .thenComplete(promise);
    }

    /**
     * Enqueued directly with no graph-name extraction or graph locking, unlike running the query.
     */
    @Override
    public PgxFuture<Operation> explainPgql(String sessionId, String graphName, String pgqlString) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.EXPLAIN_QUERY_PLAN,
                (session, request) -> pgqlQueryManager.explain(request, session, graphName,
                        pgqlString)));
    }

    @Override
    public PgxFuture<Operation> explainPgql(String sessionId, String pgqlString) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.EXPLAIN_QUERY_PLAN,
                (session, request) -> pgqlQueryManager.explain(request, session, pgqlString)));
    }

    /**
     * A prepared statement skips the extraction step and locks only the given graph, since its
     * text was parsed when it was prepared.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> executePreparedStatement(String sessionId, String graphName,
                                                                  String preparedStatementId, BindValue[] bindValues) {

        FunctionRequest<PgqlResultSetProxy> task = new FunctionRequest<>(sessionId, TaskType.QUERY_PGQL,
                (session, request) -> pgqlQueryManager.run(request, session,
                        graphName, preparedStatementId, bindValues));
        return GraphTaskLocking.enqueueWithGraphLocking(sessionId, task, instanceManager, graphName);
    }

    @Override
    public PgxFuture<PreparedStatementProxy> preparePgql(String sessionId, String graphName, String pgqlString) {
        // Preparing needs no graph lock and runs as a single queued request.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.PREPARE_PGQL, (session, request) -> pgqlQueryManager.prepare(session, graphName, pgqlString)));
    }

    @Override
    public PgxFuture<PreparedStatementProxy> preparePgql(String sessionId, String pgqlString) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.PREPARE_PGQL, (session, request) -> pgqlQueryManager.prepare(session, pgqlString)));
    }

    /**
     * A result-set id missing from the session cache yields a null result rather than an error.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> getPgqlResultSet(String sessionId, String resultSetId) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_PGQL_RESULT_SET, (session, request) -> {
            CachedPgqlResultSet cachedResultSet = session.getCache().getPgqlResultSet(resultSetId);
            return cachedResultSet == null ? null : cachedResultSet.getResultSet();
        }));
    }

    /**
     * Conversion and registration are two separate queued requests. The frame is registered only
     * after `PgqlResultSetToFrameConverter` has produced the row table, and a missing result set
     * is passed to the converter as null.
     */
    @Override
    public PgxFuture<FrameMetaData> createFrameFromPgqlResult(String sessionId, String resultSetId) {
        PgxFuture<FrameMetaData> promise = new PgxFuture<>();
        return Server.enqueue(new FunctionRequest<CachedRowTable>(sessionId, TaskType.TRANSFORM_FRAME, (session, request) -> {
            CachedPgqlResultSet cachedResultSet = session.getCache().getPgqlResultSet(resultSetId);
            return PgqlResultSetToFrameConverter.convert(request, session, cachedResultSet == null ? null : cachedResultSet.getResultSet());
        })).cancelOn(promise)
           .thenCompose(cachedRowTable -> addFrame(sessionId, cachedRowTable)).cancelOn(promise)
           .thenComplete(promise);
    }

    /**
     * Registers the converted table in the instance manager under the table's own name, in its own
     * FRAME_CACHE_UPDATE request.
     */
    private PgxFuture<FrameMetaData> addFrame(String sessionId, CachedRowTable cachedRowTable) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.FRAME_CACHE_UPDATE,
                (session, request) -> {
                    // Checked only when assertions are enabled: registration is expected to run
                    // while `Server.inSync()` holds.
                    assert Server.inSync();
                    return instanceManager.registerFrame(session, cachedRowTable.getName(), cachedRowTable);
                }));
    }

    @Override
    public PgxFuture<Void> destroyPgqlResultSet(String sessionId, String resultSetId) {
        // A `ConsumerRequest` produces no value, so the future completes with Void once the
        // manager has removed the result set.
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_PGQL_RESULTSET,
                (session, request) -> pgqlQueryManager.destroyResultSet(session, resultSetId)));
    }

    @Override
    public PgxFuture<Void> destroyPreparedStatement(String sessionId, String preparedStatementId) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_PREPARED_STATEMENT,
                (session, request) -> pgqlQueryManager.destroyPreparedStatement(session, preparedStatementId)));
    }
}
