/*
 * Runs, prepares and explains PGQL queries against graphs from the instance manager, and cleans up
 * the per-session state they leave behind. Query text passes through a per-session compilation
 * cache, and the target graph is taken from the argument or from the query's own input graph name.
 * executeQuery then builds a subgraph match context, plans the query, translates the plan into a
 * projection operator and produces solutions, which are wrapped in a result set stored in the
 * session cache. Vertex and edge table contexts are built once per graph and stored on it for
 * reuse. Prepared statements keep their parsed query and track the result sets they produced, so
 * destroying a statement or session closes those result sets.
 */
package oracle.pgx.engine.pgql;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static oracle.pgx.common.util.ErrorMessages.getMessage;
import static oracle.pgx.config.PatternMatchingSemantic.HOMOMORPHISM;
import static oracle.pgx.config.PatternMatchingSemantic.ISOMORPHISM;
import static oracle.pgx.config.internal.PgqlOption.PgqlSchemaStrictnessOption.PGQL_STRICT_SCHEMA_MODE;
import static oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil.getVarsUsedBySelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;
import oracle.pgx.api.CompileException;
import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.Operation;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.Pair;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.function.FunctionsWithException;
import oracle.pgx.compilers.Compilers;
import oracle.pgx.compilers.Language;
import oracle.pgx.compilers.PgqlCompilation;
import oracle.pgx.compilers.PgxCompiler;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.internal.PgqlOption;
import oracle.pgx.config.internal.PgqlOption.PgqlPatternMatchingSemanticOption;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedEdgeLabel;
import oracle.pgx.engine.instance.CachedEdgeTable;
import oracle.pgx.engine.instance.CachedEntityTable;
import oracle.pgx.engine.instance.CachedLabelIndex;
import oracle.pgx.engine.instance.CachedVertexLabels;
import oracle.pgx.engine.instance.CachedVertexTable;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.ShareableGraph;
import oracle.pgx.runtime.BaseTaskContext;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.EntityTableWithProperties;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.PlanGenerator;
import oracle.pgx.runtime.QueryCompUtil;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.commonneighbor.SegmentIndexStore;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.querycomp.StatisticsStoreImpl;
import oracle.pgx.runtime.querycomp.codegen.CodeGenerateException;
import oracle.pgx.runtime.querycomp.codegen.CodeGenerator;
import oracle.pgx.runtime.querycomp.codegen.TranslationResult;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlanException;
import oracle.pgx.runtime.subgraphmatch.ProjectionOperator;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchEdgeTablesContext;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchTablesContext;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchVertexTablesContext;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.udf.UdfEvaluationContext;
import oracle.pgx.runtime.udf.UdfManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the PGQL query lifecycle. Every public entry point converges on parse, getGraphName
 * and executeQuery, or on createQueryPlan for explain.
 */
public class PgqlQueryManagerImpl implements PgqlQueryManager {

    private static final Logger LOG = LoggerFactory.getLogger(PgqlQueryManagerImpl.class);

    /**
     * Supplies graphs, pinned properties and the UDF manager.
     */
    private final InstanceManager instanceManager;

    /**
     * Read only for the configured pattern matching semantic: it is used for the isomorphism check
     * and as the fallback when no semantic is given.
     */
    private final PgxConfig pgxConfig;

    /**
     * Query visitor that collects the distinct input graph names found anywhere in a query; the
     * set collapses duplicates.
     */
    private static final class GraphNameExtractor extends AbstractQueryExpressionVisitor {

        private final Set<String> graphNames = new HashSet<>();

        public Set<String> getGraphNames() {
            return graphNames;
        }

        @Override
        public void visit(GraphQuery query) {
            // A query without an input graph name adds nothing, and calling super.visit keeps the
            // traversal going, so names from nested queries are also collected.
            if (query.getInputGraphName() != null) {
                graphNames.add(query.getInputGraphName());
            }
            super.visit(query);
        }

    }

    @Inject
    public PgqlQueryManagerImpl(InstanceManager instanceManager, PgxConfig pgxConfig) {
        this.instanceManager = instanceManager;
        this.pgxConfig = pgxConfig;
    }

    @Override
    public PgqlResultSetProxy run(TaskContext origin, Session session, String graphName, String pgqlString,
            PatternMatchingSemantic patternMatchingSemantic)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException {
        // The caller's semantic is passed through as given, together with strict schema mode;
        // unlike the graph-less overloads, this one skips checkPgqlSemantics. A null semantic
        // reaches createQueryPlan, which then uses the configured one.
        List<PgqlOption> pgqlOptions = asList(
                new PgqlPatternMatchingSemanticOption(patternMatchingSemantic),
                PGQL_STRICT_SCHEMA_MODE
        );
        return run(origin, session, graphName, pgqlString, pgqlOptions);
    }


    @Override
    public PgqlResultSetProxy run(TaskContext origin, Session session, String pgqlString)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException {

        // Fails before parsing when the configuration asks for isomorphism, since this overload
        // and the others without a graph name only run homomorphism or caller-given options.
        checkPgqlSemantics();

        List<PgqlOption> pgqlOptions = asList(
                new PgqlPatternMatchingSemanticOption(HOMOMORPHISM),
                PGQL_STRICT_SCHEMA_MODE
        );

        return run(origin, session, null, pgqlString, pgqlOptions);
    }

    @Override
    public PgqlResultSetProxy run(TaskContext origin, Session session, String pgqlString, List<PgqlOption> pgqlOptions)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException {
        // The caller's options are used unchanged; if none of them is a schema-strictness option,
        // executeQuery runs with strict schema mode off.
        checkPgqlSemantics();
        return run(origin, session, null, pgqlString, pgqlOptions);
    }

    @Override
    public PgqlResultSetProxy run(TaskContext origin, Session session, String graphName, String pgqlString, List<PgqlOption> pgqlOptions)
            throws CompileException, MalformedQueryException, InterruptedException, QueryPlanException, CodeGenerateException {

        LOG.debug("{}, run a PGQL query \"{}\" START", session.getId(), pgqlString);

        // May be served from the session's compilation cache, and throws MalformedQueryException
        // with the compiler messages on bad input.
        GraphQuery query = parse(session, pgqlString);
        // Resolves the graph before execution, because executeQuery asserts that the name is not
        // null.
        graphName = getGraphName(graphName, query, pgqlString);

        // No bind values and no prepared statement are passed, so this result set is linked to no
        // statement and is only released by destroyResultSet or onDestroySession.
        PgqlResultSetProxyImpl resultSet = executeQuery(origin, session, graphName, query, null, null, pgqlOptions).getResultSet();

        LOG.debug("{}, run a PGQL query \"{}\" ({}) FINISHED", session.getId(), pgqlString, resultSet.getId());

        return resultSet;
    }

    @Override
    public PreparedStatementProxy prepare(Session session, String graphName, String pgqlString)
            throws CompileException, MalformedQueryException {
        GraphQuery query = parse(session, pgqlString);
        graphName = getGraphName(graphName, query, pgqlString);

        // The graph must be found for this session at prepare time; otherwise GRAPH_NOT_FOUND is
        // thrown and nothing is cached.
        if (instanceManager.getGraph(session, graphName, true) == null) {
            throw new IllegalArgumentException(getMessage("GRAPH_NOT_FOUND", graphName, session.getId()));
        }

        // The number of bind variables in the parsed query is recorded on the proxy returned to
        // the client.
        int bindVariableCount =  QueryCompUtil.getBindVariableCount(query);

        PreparedStatementProxy preparedStatement = new PreparedStatementProxyImpl(bindVariableCount, graphName, session.getBaseUri());

        // The parsed query is cached under the statement's id. The prepared-statement overload of
        // run looks it up there, and destroyPreparedStatement removes it.
        session.getCache().addPreparedStatement(preparedStatement.getId(), new CachedPreparedStatement(query));

        return preparedStatement;
    }

    @Override
    public PreparedStatementProxy prepare(Session session, String pgqlString)
            throws CompileException, MalformedQueryException {
        checkPgqlSemantics();
        return prepare(session, null, pgqlString);
    }

    @Override
    public PgqlResultSetProxy run(TaskContext origin, Session session, String graphName, String preparedStatementId, BindValue[] bindValues)
            throws QueryPlanException, CodeGenerateException {
        // A null entry means the id is unknown to this session, for example after
        // destroyPreparedStatement removed it, and is reported as a closed statement.
        CachedPreparedStatement cachedPreparedStatement = session.getCache().getPreparedStatement(preparedStatementId);

        if (cachedPreparedStatement == null) {
            throw new IllegalStateException(getMessage("PREPARED_STATEMENT_CLOSED"));
        }

        GraphQuery query = cachedPreparedStatement.getQuery();

        // The graph name is passed as given, not resolved through getGraphName, so it must be
        // non-null and must match the query per checkSameGraphNames. Only the homomorphism option
        // is passed, so strict schema mode is off for prepared executions.
        CachedPgqlResultSet cachedPgqlResultSet = executeQuery(
                origin, session, graphName, query, bindValues, cachedPreparedStatement,
                singletonList(PgqlOption.PgqlPatternMatchingSemanticOption.PGQL_HOMOMORPHISM_PATTERN_MATCHING_SEMANTIC)
        );
        // Links the result set to its statement so that destroying the statement also closes it.
        cachedPreparedStatement.addResultSet(cachedPgqlResultSet);

        return cachedPgqlResultSet.getResultSet();
    }

    @Override
    public Collection<String> extractGraphNames(Session session, String pgqlString) throws CompileException, MalformedQueryException {
        // Parsing runs through the same cache and malformed-query check as run; no graph is looked
        // up or executed.
        GraphQuery query = parse(session, pgqlString);
        GraphNameExtractor graphNameExtractor = new GraphNameExtractor();
        graphNameExtractor.visit(query);

        return graphNameExtractor.getGraphNames();
    }

    private GraphQuery parse(Session session, String pgqlString)
            throws MalformedQueryException, CompileException {
        // The compilation is returned even when malformed, so the check below decides whether to
        // throw or hand back the parsed query.
        PgqlCompilation compilation = getCachedCompilationOrParse(session, pgqlString);

        if (compilation.inputMalformed()) {
            throw new MalformedQueryException(compilation.getMessages());
        }

        return compilation.getResult();
    }

    /**
     * Resolves the effective graph name. For explicit "g1" with a query naming "g2", it throws;
     * for explicit null with the query naming "g1", it returns "g1"; when both are null, it throws
     * GRAPH_NAME_NOT_PROVIDED. A matching or absent query name keeps the explicit one.
     */
    private String getGraphName(String graphName, GraphQuery query, String pgqlString) {
        if (graphName != null && query.getInputGraphName() != null) {
            if (!graphName.equals(query.getInputGraphName())) {
                throw new IllegalArgumentException(getMessage("FROM_CLAUSE_NOT_SUPPORTED_FROM_PGXGRAPH"));
            }
        }

        if (graphName == null) {
            graphName = query.getInputGraphName();
            if (graphName == null) {
                throw new IllegalArgumentException(getMessage("GRAPH_NAME_NOT_PROVIDED", pgqlString));
            }
        }
        return graphName;
    }

    private void checkPgqlSemantics() {
        if (pgxConfig.getPatternMatchingSemantic() == ISOMORPHISM) {
            throw new IllegalArgumentException(getMessage("PATTERN_MATCHING_SEMANTIC_ISOMORPHISM_NOT_SUPPORTED"));
        }
    }

    private PgqlCompilation getCachedCompilationOrParse(Session session, String pgqlString) {
        // Looks up the session cache first and only falls through to compilation on a miss;
        // liftSupplier wraps the supplier so it can be passed to orElseGet.
        return session.getCache().getPgqlQueryCompilation(pgqlString)
                .orElseGet(FunctionsWithException.liftSupplier(
                        () -> parseAndAddToCache(session, pgqlString)
                ));
    }

    private PgqlCompilation parseAndAddToCache(Session session, String pgqlString) {
        // Checks the cache a second time before compiling, so a compilation added between the two
        // lookups is reused rather than compiled again. A new compilation is cached even when
        // malformed, and parse rejects it each time it is fetched.
        return session.getCache().getPgqlQueryCompilation(pgqlString)
                .orElseGet(FunctionsWithException.liftSupplier(() -> {
                    LOG.debug("Query not found in cache. Compiling it now.");

                    PgxCompiler<PgqlCompilation> compiler = Compilers.findCompiler(Language.PGQL);
                    PgqlCompilation compilation = compiler.compile(pgqlString);
                    session.getCache().addPgqlQueryCompilation(pgqlString, compilation);
                    return compilation;
                }));
    }

    /**
     * Executes a parsed query. It builds the match context, plans, generates code, produces
     * solutions, turns them into result elements and registers the result set in the session
     * cache. On success, the context is owned by the returned result set.
     */
    private CachedPgqlResultSet executeQuery(TaskContext origin, Session session, String graphName, GraphQuery query,
            BindValue[] bindValues, CachedPreparedStatement cachedPreparedStatement,
            List<PgqlOption> pgqlOptions) throws QueryPlanException, CodeGenerateException {

        assert graphName != null;
        // Rejects the query when the graph names it uses do not agree with the resolved graphName.
        QueryCompUtil.checkSameGraphNames(query, graphName);

        // Defaults used when no option sets them. The loop lets a later option of the same kind
        // override an earlier one.
        PatternMatchingSemantic patternMatchingSemantic = HOMOMORPHISM;
        Boolean strictSchemaMode = null;

        for (PgqlOption pgqlOption : pgqlOptions) {
            if (pgqlOption instanceof PgqlOption.PgqlPatternMatchingSemanticOption) {
                // This may set the semantic to null if the caller's option carried null;
                // createQueryPlan then falls back to the configured semantic.
                patternMatchingSemantic = ((PgqlPatternMatchingSemanticOption) pgqlOption).getPatternMatchingSemantic();
            } else if (pgqlOption instanceof PgqlOption.PgqlSchemaStrictnessOption) {
                strictSchemaMode = ((PgqlOption.PgqlSchemaStrictnessOption) pgqlOption).isStrictSchemaMode();
            }
        }

        // Without a schema-strictness option, strict mode is off. For example, prepared executions
        // pass only a semantic option and end up with false here.
        if (strictSchemaMode == null) {
            strictSchemaMode = false;
        }

        SubgraphMatchContext subMatchCtx = createSubMatchContext(origin, session, graphName, bindValues);
        try {
            QueryPlan queryPlan = createQueryPlan(subMatchCtx, query, patternMatchingSemantic, origin);

            LOG.debug("plan:\n\n{}\n", new QueryPlanOperationTree(queryPlan).getRoot());

            // The same variable set is used both by code generation and by result element
            // generation, so both agree on which variables are projected.
            Set<QueryVariable> varsUsed = getVarsUsedBySelect(query);

            TranslationResult translationResult = CodeGenerator.translate(subMatchCtx, queryPlan, varsUsed, query, strictSchemaMode);
            // The translated root must be a projection operator, because its solutions are read
            // below.
            assert translationResult.getOperator() instanceof ProjectionOperator;
            ProjectionOperator operator = (ProjectionOperator) translationResult.getOperator();

            // Runs the generated operator, which fills the solutions read on the next lines.
            operator.produce();

            PartialSolutions solutions = operator.getSolutions();
            // Passed empty to the generator and then to the result set.
            List<PgqlResultElementImpl> elementInfo = new ArrayList<>();

            Map<SolutionBlock, List<PgqlResultElementImpl>> elementResults = PgqlResultElementsGenerator.generateResultElements(
                    subMatchCtx, solutions, query, translationResult.getSlotRegister(), varsUsed, elementInfo, strictSchemaMode);

            // The result set keeps subMatchCtx, which is why the full context is not closed on the
            // success path.
            PgqlResultSetProxyImpl resultSet = new PgqlResultSetProxyImpl(graphName, subMatchCtx, elementResults, elementInfo,
                    session.getBaseUri());

            CachedPgqlResultSet cachedPgqlResultSet = new CachedPgqlResultSet(resultSet, cachedPreparedStatement);
            // Registered under its id so that destroyResultSet, destroyPreparedStatement and
            // onDestroySession can find and close it.
            session.getCache().addPgqlResultSet(resultSet.getId(), cachedPgqlResultSet);

            // Only the UDF evaluation context is closed once execution is done; the rest of the
            // match context lives on with the result set.
            subMatchCtx.getUdfEvaluationContext().close();
            return cachedPgqlResultSet;
        } catch (Exception e) {
            // On any failure, the whole context is closed, since no result set will own it, and
            // the exception is rethrown. Java's precise rethrow keeps the declared checked
            // exceptions valid for this catch-all.
            subMatchCtx.close();
            throw e;
        }
    }

    private QueryPlan createQueryPlan(SubgraphMatchContext subMatchCtx, GraphQuery query, PatternMatchingSemantic patternMatchingSemantic,
            BaseTaskContext origin) throws QueryPlanException {
        // A null semantic, from explain or from a null option, falls back to the configured
        // pattern matching semantic.
        if (patternMatchingSemantic == null) {
            patternMatchingSemantic = pgxConfig.getPatternMatchingSemantic();
        }

        LOG.debug("matching semantic is {}", patternMatchingSemantic);
        LOG.debug("query:\n\n{}\n", query);

        // Plan choice draws statistics from the match context's tables, label histogram and
        // indices through the statistics store.
        return new PlanGenerator(new StatisticsStoreImpl(subMatchCtx)).generatePlan(query, patternMatchingSemantic, origin);
    }

    /**
     * Creates a context object that is needed by the code generator
     *
     * @param session the current session
     * @param graphName the graph name
     *
     * @return a new subgraph match context to be used by the code generator
     */
    private SubgraphMatchContext createSubMatchContext(TaskContext origin, Session session, String graphName, BindValue[] bindValues) {
        // Heterogeneous means the graph has several vertex or edge tables; such graphs only log a
        // warning and run through the same path.
        ShareableGraph shareableGraph = instanceManager.getGraph(session, graphName);

        if (shareableGraph.isHeterogeneous()) {
            LOG.warn(
                    "Executing PGQl queries on heterogeneous graphs is an experimental feature: please report bugs if you encounter any"
            );
        }

        GmGraph gmGraph = shareableGraph.get().getGraph();
        // Makes sure reverse edges exist on the graph before any plan or operator uses it.
        gmGraph.makeReverseEdges();

        // These two contexts come from the graph's stored copy when one exists, and are built and
        // stored otherwise.
        SubgraphMatchVertexTablesContext subgraphMatchVertexTablesContext = getVertexTableContext(shareableGraph, session, graphName);
        SubgraphMatchEdgeTablesContext subgraphMatchEdgeTablesContext = getEdgeTablesContext(shareableGraph, session, graphName);
        ReachabilityGraphCache reachabilityGraphCache = shareableGraph.getReachabilityGraphCache();
        LabelHistogram labelHistogram = shareableGraph.getLabelHistogram();
        // Segment index stores are taken from the session cache for this graph, unlike the table
        // contexts, which are stored on the graph itself.
        Map<GmEdgeTable, SegmentIndexStore> segmentIndexStores = session.getCache().getSegmentIndexStores(graphName);
        UdfManager udfManager = instanceManager.getUdfManager();
        // A fresh UDF evaluation context is created per call. executeQuery closes it after a
        // successful run, and it goes with the whole context otherwise.
        UdfEvaluationContext udfEvaluationContext = UdfEvaluationContext.create();
        return new SubgraphMatchContext(
                origin,
                gmGraph,
                subgraphMatchVertexTablesContext,
                subgraphMatchEdgeTablesContext,
                labelHistogram,
                segmentIndexStores,
                reachabilityGraphCache,
                bindValues,
                udfManager,
                udfEvaluationContext
        );
    }

    /**
     * Returns the graph's stored vertex table context, or builds one from the base table context
     * plus each table's label property and label index, then stores it for later calls on the same
     * graph.
     */
    public SubgraphMatchVertexTablesContext getVertexTableContext(ShareableGraph privateGraph, Session session, String graphName) {
        SubgraphMatchVertexTablesContext context = privateGraph.getVertexTablesContext();
        if (context != null) {
            return context;
        }

        SubgraphMatchTablesContext<GmVertexTable> baseTablesContext = getBaseTablesContext(
                privateGraph.getVertexTables().values(),
                session,
                graphName,
                EntityType.VERTEX
        );

        // Both arrays are indexed by table index, so slot i holds the labels and label index of
        // the table that getBaseTablesContext numbered i.
        int numTables = privateGraph.getVertexTables().values().size();
        GmStringSetProperty[] vertexTablesLabels = new GmStringSetProperty[numTables];
        GmLabelIndex[] vertexTablesLabelsIndices = new GmLabelIndex[numTables];

        for (CachedVertexTable cachedTable : privateGraph.getVertexTables().values()) {
            GmVertexTable table = cachedTable.get().getVertexTable();
            // The slot is found through tableIndexMap rather than loop position, so the iteration
            // order here need not match the one used when indices were assigned.
            int tableIndex = baseTablesContext.tableIndexMap.get(table);

            CachedVertexLabels cachedVertexLabels = cachedTable.getVertexLabels();
            CachedLabelIndex cachedLabelIndex = cachedTable.getVertexLabelsIndex();

            // The cached labels are cast to a string-set property, one set of labels per vertex;
            // edge tables use a single string label instead.
            GmStringSetProperty vertexLabels = (GmStringSetProperty) cachedVertexLabels.get();
            GmLabelIndex vertexLabelIndex = cachedLabelIndex.get();

            vertexTablesLabels[tableIndex] = vertexLabels;
            vertexTablesLabelsIndices[tableIndex] = vertexLabelIndex;
        }

        context = new SubgraphMatchVertexTablesContext(baseTablesContext, asList(vertexTablesLabels),
                asList(vertexTablesLabelsIndices)
        );
        // Storing the context on the graph makes later executions and explains on this graph skip
        // pinning and descriptor building.
        privateGraph.setVertexTablesContext(context);
        return context;
    }

    /**
     * Same build-once scheme as getVertexTableContext, but each edge table contributes only its
     * label property, with no label index.
     */
    public SubgraphMatchEdgeTablesContext getEdgeTablesContext(ShareableGraph privateGraph, Session session, String graphName) {
        SubgraphMatchEdgeTablesContext context = privateGraph.getEdgeTablesContext();
        if (context != null) {
            return context;
        }

        SubgraphMatchTablesContext<GmEdgeTable> baseTablesContext = getBaseTablesContext(
                privateGraph.getEdgeTables().values(),
                session,
                graphName,
                EntityType.EDGE
        );

        int numTables = privateGraph.getEdgeTables().values().size();
        GmStringProperty[] edgeTablesLabels = new GmStringProperty[numTables];

        for (CachedEdgeTable cachedTable : privateGraph.getEdgeTables().values()) {
            GmEdgeTable table = cachedTable.get().getEdgeTable();
            // The edge label array is filled by table index, so it lines up with the table
            // numbering in baseTablesContext.
            int tableIndex = baseTablesContext.tableIndexMap.get(table);

            CachedEdgeLabel cachedEdgeLabels = cachedTable.getEdgeLabel();
            GmStringProperty edgeLabels = cachedEdgeLabels.get();

            edgeTablesLabels[tableIndex] = edgeLabels;
        }

        context = new SubgraphMatchEdgeTablesContext(baseTablesContext, asList(edgeTablesLabels));
        privateGraph.setEdgeTablesContext(context);
        return context;
    }

    /**
     * Numbers the tables 0 to n-1 in collection order and builds, for each table, its name
     * mapping, its index and its local property descriptors. It also builds one global descriptor
     * per property name that spans all tables.
     */
    public <
            GmTableType extends EntityTable,
            GmTableWithPropertiesType extends EntityTableWithProperties<GmTableType>,
            CachedTableType extends CachedEntityTable<GmTableWithPropertiesType>>
    SubgraphMatchTablesContext<GmTableType> getBaseTablesContext(Collection<CachedTableType> tables, Session session, String graphName,
            EntityType entityType) {
        Map<String, GmTableType> tableMap = new HashMap<>();
        Map<GmTableType, Integer> tableIndexMap = new HashMap<>();
        List<Map<String, LocalPropertyDescriptor>> tablesPropertyMaps = new ArrayList<>();
        Map<String, GmProperty<?>[]> globalizedTablesProperties = new HashMap<>();
        Map<String, GlobalPropertyDescriptor> globalizedTablesPropertyDescriptors = new HashMap<>();

        // The number of tables fixes the length of every globalized property array, so each table
        // has exactly one slot in each array.
        int numTables = tables.size();
        int tableIndex = 0;

        for (CachedTableType cachedTable : tables) {
            String tableName = cachedTable.getName();

            GmTableWithPropertiesType tableWithProperties = cachedTable.get();
            GmTableType table = tableWithProperties.getEntityTable();
            tableMap.put(tableName, table);
            // The index recorded here is also the table's position in tablesPropertyMaps, because
            // both advance once per loop pass.
            tableIndexMap.put(table, tableIndex);

            Map<String, LocalPropertyDescriptor> propertyMap = new HashMap<>();

            // Pins every property this session can access on the table, records it locally, and
            // places it in its global array at this table's index.
            pinPropertiesAndAddToCurrentContext(
                    session,
                    graphName,
                    globalizedTablesProperties,
                    tableIndex,
                    numTables,
                    cachedTable,
                    tableName,
                    entityType,
                    propertyMap
            );

            tablesPropertyMaps.add(propertyMap);

            tableIndex++;
        }

        // Runs only after all tables are visited, because nullability depends on slots that stay
        // null for tables without the property.
        buildGlobalPropertyDescriptors(globalizedTablesProperties, globalizedTablesPropertyDescriptors);

        return new SubgraphMatchTablesContext<>(tableMap, tableIndexMap, tablesPropertyMaps, globalizedTablesPropertyDescriptors);
    }

    private void pinPropertiesAndAddToCurrentContext(Session session, String graphName,
            Map<String, GmProperty<?>[]> globalizedTablesProperties, int tableIndex, int numTables, CachedEntityTable<?> cachedTable,
            String tableName, EntityType entityType, Map<String, LocalPropertyDescriptor> propertyMap) {
        cachedTable.getPropertiesAccessibleBySession(session).forEach(prop -> {
            String propName = prop.getName();
            PropertyType propertyType = prop.getType();
            boolean nullable = false; // TODO: what to do for nullable properties?

            // Each property is pinned through the instance manager before its descriptor is built,
            // and the pinned property object is what the descriptors hold.
            GmProperty<?> property = instanceManager.pinProperty(session, graphName, tableName, propName, entityType).get();

            LocalPropertyDescriptor descriptor = new LocalPropertyDescriptor(propName, propertyType, nullable, property);
            propertyMap.put(propName, descriptor);

            // The first table with a given property name creates the all-null array; later tables
            // fill their own slot in the same array.
            GmProperty<?>[] globalizedProperty = globalizedTablesProperties.computeIfAbsent(propName,
                    n -> createGlobalizedPropertyMappingList(numTables)
            );
            // With three tables where "age" exists only in tables 0 and 2, the array ends as [p0,
            // null, p2].
            globalizedProperty[tableIndex] = property;
        });
    }

    /**
     * Create an array of null objects with the given size.
     * Each element in the array corresponds to one table. At most only one non-null output is allowed per table.
     */
    private GmProperty<?>[] createGlobalizedPropertyMappingList(int numTables) {
        // For tables that do not have the property, the element at the corresponding table index will not be set to anything.
        // Eventually, all non-null values inside this array should be purely of the requested property
        return new GmProperty<?>[numTables];
    }

    private static void buildGlobalPropertyDescriptors(Map<String, GmProperty<?>[]> globalizedTableProperties,
            Map<String, GlobalPropertyDescriptor> globalizedTablePropertyDescriptors) {
        // Turns each property's per-table array into a global descriptor that carries the
        // property's types, nullability and the array itself.
        globalizedTableProperties.forEach((propName, properties) -> {
            Pair<Set<PropertyType>, Boolean> globalPropertyInfo = getGlobalizedPropertyType(properties);
            Set<PropertyType> types = globalPropertyInfo.getFirst();
            PropertyType globalType = types.size() == 1 ? types.iterator().next() : null; // If the type is mixed, then don't assign a global type, set it to null
            boolean nullable = globalPropertyInfo.getSecond();

            globalizedTablePropertyDescriptors.put(propName, new GlobalPropertyDescriptor(propName, globalType, types, nullable, properties));
        });
    }

    /**
     * Gets the distinct types of the non-null slots, and marks the property nullable when any
     * table lacks it. For [INTEGER, null, LONG] the result is {INTEGER, LONG} with nullable true,
     * and the caller then sets the global type to null. For [INTEGER, INTEGER] the result is
     * {INTEGER} with nullable false.
     */
    private static Pair<Set<PropertyType>, Boolean> getGlobalizedPropertyType(GmProperty<?>[] globalizedTableProperties) {
        Set<PropertyType> propertyTypes = Arrays.stream(globalizedTableProperties)
                .filter(Objects::nonNull)
                .map(GmProperty::getType)
                .collect(Collectors.toSet());

        boolean nullable = Arrays.stream(globalizedTableProperties).anyMatch(Objects::isNull);

        return new Pair<>(propertyTypes, nullable);
    }

    @Override
    public Operation explain(TaskContext origin, Session session, String graphName, String pgqlString)
            throws CompileException, MalformedQueryException, QueryPlanException {
        // Explain parses and resolves the graph exactly as run does, but never executes.
        GraphQuery query = parse(session, pgqlString);

        graphName = getGraphName(graphName, query, pgqlString);

        // No bind values are passed, since only the plan is needed. The context is closed right
        // after planning, also when planning fails, because nothing is executed. A null semantic
        // makes createQueryPlan fall back to the configured one.
        SubgraphMatchContext subgraphMtchCtx = createSubMatchContext(origin, session, graphName, null);
        QueryPlan queryPlan;
        try {
            queryPlan = createQueryPlan(subgraphMtchCtx, query, null, origin);
        } finally {
            subgraphMtchCtx.close();
        }

        // Returns the root of the same operation tree that executeQuery logs at debug level.
        return new QueryPlanOperationTree(queryPlan).getRoot();
    }


    @Override
    public Operation explain(TaskContext origin, Session session, String pgqlString)
            throws CompileException, MalformedQueryException, QueryPlanException {
        // The graph-less overload applies the same isomorphism check as run and prepare without a
        // graph name.
        checkPgqlSemantics();

        return explain(origin, session, null, pgqlString);
    }

    @Override
    public void destroyResultSet(Session session, String resultSetId) {
        LOG.trace("{}, destroy PGQL result set {} START", session.getId(), resultSetId);

        // An unknown id yields null and makes this a no-op, so destroying the same result set
        // twice does nothing.
        CachedPgqlResultSet cachedResultSet = session.getCache().removePgqlResultSet(resultSetId);
        if (cachedResultSet != null) {
            cachedResultSet.getResultSet().close();
            CachedPreparedStatement cachedPreparedStatement = cachedResultSet.getPreparedStatement();
            if (cachedPreparedStatement != null) {
                // Unlinks the result set so that destroying its statement later does not close it
                // again.
                cachedPreparedStatement.removeResultSet(cachedResultSet);
            }
        }

        LOG.trace("{}, destroy PGQL result set {} FINISHED", session.getId(), resultSetId);
    }

    @Override
    public void destroyPreparedStatement(Session session, String preparedStatementId) {
        LOG.trace("{}, destroy PGQL prepared statement {} START", session.getId(), preparedStatementId);

        CachedPreparedStatement cachedPreparedStatement = session.getCache().removePreparedStatement(preparedStatementId);
        if (cachedPreparedStatement != null) {
            // Closes every result set this statement produced and removes each from the session
            // cache, so none outlives its statement.
            for (CachedPgqlResultSet cachedResultSet : cachedPreparedStatement.getResultSets()) {
                PgqlResultSetProxyImpl resultSet = cachedResultSet.getResultSet();
                resultSet.close();
                session.getCache().removePgqlResultSet(resultSet.getId());
            }
        }

        LOG.trace("{}, destroy PGQL prepared statement {} FINISHED", session.getId(), preparedStatementId);
    }

    @Override
    public void onDestroySession(Session session) {
        LOG.trace("{}, destroy PGQL result sets START", session.getId());
        // Closes each cached result set, which also releases the match context it holds; entries
        // are closed here and not removed from the cache.
        session.getCache().getPgqlResultSets().forEach(r -> r.getResultSet().close());
        LOG.trace("{}, destroy PGQL result sets FINISHED", session.getId());
    }
}
