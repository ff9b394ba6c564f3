/*
 * Runs PGQL queries end to end over a four-vertex, seven-edge graph. The constructor builds the
 * graph, its name and age vertex properties, vertex labels with a label index, and edge labels.
 * The run method takes a parsed query through plan generation, code translation, production of
 * solutions and result-set reading, and returns plain rows. Each run builds a fresh match context,
 * so bind values apply per call, while one reachability cache serves all runs of a test instance.
 * The tests cover filtering with ordering and paging, bind values, match semantics and the shape
 * of the generated plan.
 */
package oracle.pgx.runtime.subgraphmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.OperationType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.compilers.PgqlCompiler;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.engine.pgql.PgqlResultElementImpl;
import oracle.pgx.engine.pgql.PgqlResultElementsGenerator;
import oracle.pgx.engine.pgql.PgqlResultSetProxyImpl;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.PlanGenerator;
import oracle.pgx.runtime.QueryCompUtil;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.querycomp.StatisticsStoreImpl;
import oracle.pgx.runtime.querycomp.codegen.CodeGenerator;
import oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil;
import oracle.pgx.runtime.querycomp.codegen.TranslationResult;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.junit.jupiter.api.Test;

/**
 * Queries over Alice(30), Bob(25), Carol(35) (Person) and Acme (Company), with the edges Alice
 * knows Bob and Carol, Bob knows Carol, Carol knows Alice, Carol likes Bob, Alice and Bob work at
 * Acme. Each query runs as the engine runs it: plan, translation, production, result columns.
 */
class SubgraphMatchTest {

    private static final DataStructureFactory FACTORY = new DataStructureFactory();

    private final GmGraph graph;
    private final SubgraphMatchVertexTablesContext vertexTables;
    private final SubgraphMatchEdgeTablesContext edgeTables;
    private final ReachabilityGraphCache reachabilityGraphCache = new ReachabilityGraphCache();

    SubgraphMatchTest() {
        GmGraph.Builder builder = new GmGraph.Builder(FACTORY, true);
        builder.addVertexTable("V", VertexKeyMapping.identity(IdType.INTEGER, 4));
        // Vertices 0 to 3 are keyed by their own index; the two arrays give source and destination
        // in input order, so input edge i runs from the i-th source to the i-th destination, e.g.
        // input edge 5 goes 0→3.
        builder.addEdgeTable("E", 0, 0, new int[] {0, 0, 1, 2, 2, 0, 1}, new int[] {1, 2, 2, 0, 1, 3, 3}, null);
        graph = builder.build();
        // edgeIndex[i] is the id the built graph gave input edge i; the label loop below writes
        // through it so each label lands on the edge listed at position i rather than on whatever
        // edge has id i.
        long[] edgeIndex = builder.getEdgeIndices(0);

        GmProperty<Object> name = property(PropertyType.STRING, 4, "Alice", "Bob", "Carol", "Acme");
        // The fourth age belongs to vertex 3, the only Company, which the Person-only query
        // excludes by label.
        GmProperty<Object> age = property(PropertyType.INTEGER, 4, 30, 25, 35, 80);
        GmStringSetProperty labels = new GmStringSetProperty(FACTORY, 4);
        for (int v = 0; v < 4; v++) {
            // The label index below is created from this property, so it must be built after this
            // loop has set every label.
            labels.set(v, Set.of(v < 3 ? "Person" : "Company"));
        }
        GmStringProperty edgeLabels = new GmStringProperty(FACTORY, 7);
        String[] edgeLabelOfInput = {"knows", "knows", "knows", "knows", "likes", "worksAt", "worksAt"};
        for (int i = 0; i < 7; i++) {
            edgeLabels.set(edgeIndex[i], edgeLabelOfInput[i]);
        }
        vertexTables = new SubgraphMatchVertexTablesContext(tables(graph.getVertexTables().get(0), Map.of("name", name, "age", age)),
                List.of(labels), List.of(GmLabelIndex.createFromProperty(labels, FACTORY)));
        edgeTables = new SubgraphMatchEdgeTablesContext(tables(graph.getEdgeTables().get(0), Map.of()), List.of(edgeLabels));
    }

    @SuppressWarnings("unchecked")
    private static GmProperty<Object> property(PropertyType type, long size, Object... values) {
        GmProperty<Object> property = (GmProperty<Object>) JavaPropertyFactory.allocatePropertyForSize(FACTORY, type, size);
        for (int i = 0; i < values.length; i++) {
            property.SET(i, values[i]);
        }
        return property;
    }

    /**
     * Registers the one table under its name and at table index 0, and gives each descriptor a
     * one-element property array, so the property at index 0 is the one for that table.
     */
    private static <T extends EntityTable> SubgraphMatchTablesContext<T> tables(T table, Map<String, GmProperty<Object>> properties) {
        Map<String, GlobalPropertyDescriptor> descriptors = new HashMap<>();
        properties.forEach((propertyName, property) -> descriptors.put(propertyName, new GlobalPropertyDescriptor(propertyName,
                property.getType(), Set.of(property.getType()), false, new GmProperty<?>[] {property})));
        return new SubgraphMatchTablesContext<>(Map.of(table.getName(), table), Map.of(table, 0), List.of(Map.of()), descriptors);
    }

    /**
     * The table contexts and reachability cache are shared; only the bind values differ per call,
     * so each run gets its own context.
     */
    private SubgraphMatchContext context(BindValue... bindValues) {
        return new SubgraphMatchContext(TaskContext.DEFAULT_TASK_CONTEXT, graph, vertexTables, edgeTables, null, null,
                reachabilityGraphCache, bindValues, null, null);
    }

    private static GraphQuery parse(String query) {
        return new PgqlCompiler().compile(query).getResult();
    }

    private static QueryPlan plan(SubgraphMatchContext ctx, GraphQuery query, PatternMatchingSemantic semantic) throws Exception {
        return new PlanGenerator(new StatisticsStoreImpl(ctx)).generatePlan(query, semantic, TaskContext.DEFAULT_TASK_CONTEXT);
    }

    private List<List<Object>> run(GraphQuery query, PatternMatchingSemantic semantic, BindValue... bindValues) throws Exception {
        SubgraphMatchContext ctx = context(bindValues);
        Set<QueryVariable> varsUsed = CodeGeneratorUtil.getVarsUsedBySelect(query);
        TranslationResult translation = CodeGenerator.translate(ctx, plan(ctx, query, semantic), varsUsed, query, true);
        // The solutions are read only after produce has run the translated operator.
        translation.getOperator().produce();
        List<PgqlResultElementImpl> columns = new ArrayList<>();
        Map<SolutionBlock, List<PgqlResultElementImpl>> blocks = PgqlResultElementsGenerator.generateResultElements(ctx,
                translation.getOperator().getSolutions(), query, translation.getSlotRegister(), varsUsed, columns, true);
        List<List<Object>> rows = new ArrayList<>();
        // The proxy resolves the result columns over the solution blocks; each result row is added
        // as its list of column values.
        new PgqlResultSetProxyImpl("g", ctx, blocks, columns, null).getResults().forEach(rows::add);
        return rows;
    }

    /**
     * Knows edges between Person vertices are 0→1, 0→2, 1→2 and 2→0 (2→1 is likes); ages 30, 25,
     * 35 leave only sources 0 and 2 past a.age > 26, with totals 55, 65 and 65. The tie at 65 is
     * broken by friend name, the row whose friend is vertex 0 sorts first, and OFFSET 1 skips it,
     * leaving 0→2 and then 0→1.
     */
    private static final String FRIENDS = "SELECT a.name, b.name AS friend, a.age + b.age AS total "
            + "FROM MATCH (a:Person)-[e:knows]->(b:Person) WHERE a.age > 26 ORDER BY total DESC, friend LIMIT 2 OFFSET 1";

    @Test
    void whereOrderByLimitOffset() throws Exception {
        assertEquals(List.of(List.of("Alice", "Carol", 65), List.of("Alice", "Bob", 55)),
                run(parse(FRIENDS), PatternMatchingSemantic.HOMOMORPHISM));
    }

    @Test
    void preparedStatementRunsWithEachBindValue() throws Exception {
        GraphQuery query = parse("SELECT b.name MATCH (a)-[:knows]->(b) WHERE a.name = ? ORDER BY b.name");
        assertEquals(1, QueryCompUtil.getBindVariableCount(query));
        // With vertex 0's name bound, its knows edges lead to vertices 1 and 2; with vertex 2's
        // name, the only knows edge 2→0 gives vertex 0.
        assertEquals(List.of(List.of("Bob"), List.of("Carol")), run(query, PatternMatchingSemantic.HOMOMORPHISM,
                new BindValue(1, PropertyType.STRING, "Alice")));
        assertEquals(List.of(List.of("Alice")), run(query, PatternMatchingSemantic.HOMOMORPHISM,
                new BindValue(1, PropertyType.STRING, "Carol")));
    }

    @Test
    void isomorphismKeepsVerticesAndEdgesDistinct() throws Exception {
        // Knows edges end at vertex 1 (from 0), vertex 2 (from 0 and 1) and vertex 0 (from 2);
        // under isomorphism a and c must differ, so only b = 2 yields matches, the pairs (0, 1)
        // and (1, 0).
        GraphQuery query = parse("SELECT a.name, c.name MATCH (a)-[:knows]->(b), (c)-[:knows]->(b) ORDER BY a.name, c.name");
        assertEquals(List.of(List.of("Alice", "Bob"), List.of("Bob", "Alice")), run(query, PatternMatchingSemantic.ISOMORPHISM));
        // homomorphism also lets a and c be the same vertex: once per knows edge
        assertEquals(List.of(List.of("Alice", "Alice"), List.of("Alice", "Alice"), List.of("Alice", "Bob"),
                List.of("Bob", "Alice"), List.of("Bob", "Bob"), List.of("Carol", "Carol")),
                run(query, PatternMatchingSemantic.HOMOMORPHISM));
    }

    @Test
    void explainedPlanPushesTheConditionDown() throws Exception {
        // The plan is built from a context without bind values and is never translated or run, so
        // only its operator tree is checked.
        QueryPlan plan = plan(context(), parse(FRIENDS), PatternMatchingSemantic.HOMOMORPHISM);
        List<OperationType> types = new ArrayList<>();
        List<String> patterns = new ArrayList<>();
        // Follows the left child of each non-leaf plan, recording operators top-down; the walk
        // stops after the first plan that is not a NonLeafPlan.
        for (QueryPlan p = plan; p != null; p = p instanceof QueryPlan.NonLeafPlan ? ((QueryPlan.NonLeafPlan) p).getLeftChild() : null) {
            types.add(p.getOperatorType());
            patterns.add(p.patternInfo());
        }
        // The age filter sits directly above the match of a and below the neighbor expansion, so
        // it applies before b is matched; ORDER BY friend shows up as b.name.
        assertEquals(List.of(OperationType.PROJECT, OperationType.LIMIT, OperationType.ORDER_BY, OperationType.NEIGHBOR_MATCH,
                OperationType.FILTER, OperationType.VERTEX_MATCH), types);
        assertEquals(List.of("a.name, b.name AS friend, (a.age + b.age) AS total", "LIMIT 2 OFFSET 1",
                "(a.age + b.age) DESC, b.name ASC", "(a:Person) -[e:knows]-> (b:Person)", "(a.age > 26)", "(a:Person)"), patterns);
    }
}
