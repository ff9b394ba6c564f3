/*
 * Tests engine jobs that derive new graphs from the sample graph loaded by JobTestBase:
 * undirected, transposed, simplified, degree-sorted, bipartite, filtered, cloned, sparsified and
 * heterogeneous copies. It also tests jobs that stage vertex and edge change sets with addChanges
 * and turn them into graphs with buildGraph. Every job returns a Core future read through get, so
 * a job that fails surfaces as ExecutionException. Each result is stored under its own name in the
 * shared session. The sample graph stays as loaded, which the check that Ann's age is still 30
 * confirms.
 */
package oracle.pgx.engine.jobs;

import static oracle.pgx.engine.jobs.EngineJobsTest.sorted;
import static oracle.pgx.engine.jobs.GraphJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.Properties;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.common.mutations.HeterogenizeStrategy;
import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ChangeTrackingMap.ChangeSetEntry;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.config.IdGenerationStrategy;

import org.junit.jupiter.api.Test;

/** Jobs 12 and 13: graph mutations, and graphs built or changed from vertex and edge changes. */
class MutationJobsTest extends JobTestBase {

    @Test
    void mutations() throws Exception {
        // Each of the four sample edges becomes one undirected edge, so the count stays 4. Cid (3)
        // now reaches Ann and Bob through its former in-edges and Oslo through its out-edge.
        Graph undirected = get(core.createUndirectedGraph(session, graph, strategy("undirected")));
        assertFalse(undirected.getMetaData().isDirected());
        assertEquals(4, undirected.getMetaData().getNumEdges());
        assertEquals(List.of(1L, 2L, 4L), sorted(get(core.getNeighbors(session, "undirected", 3L, Direction.BOTH,
                IdType.LONG)).getRight()));
        get(core.createTransposedGraph(session, graph, strategy("transposed")));
        // Transposing reverses every edge. Ann had only out-edges and now has none, while Cid's
        // in-edges from 1 and 2 become its out-edges.
        assertEquals(List.of(), neighbors("transposed", 1L));
        assertEquals(List.of(1L, 2L), neighbors("transposed", 3L));

        // The graph is written through the shared helper, and its edge file is extended after the
        // config is built but before loading, so the load reads six edges.
        oracle.pgx.config.GraphConfig multiConfig = writeGraph(dir, "multi", "");
        // Appends a second 1->2 edge and a self-loop on vertex 2.
        Files.writeString(dir.resolve("multi-e.csv"), "1,2,knows,1.0\n2,2,knows,1.0\n", StandardOpenOption.APPEND);
        String multi = get(core.loadGraphWithProperties(session, multiConfig, null)).getName();
        // Simplifying drops the duplicate 1->2 and the 2->2 loop, which leaves the original four
        // edges.
        assertEquals(4, get(core.simplifyGraph(session, multi, strategy("simple"))).getMetaData().getNumEdges());

        get(core.sortByDegree(session, graph, List.of("name"), List.of(), false, true, false, "sorted"));
        PropertyProxy<String> names = get(core.getPropertyProxy(session, "sorted", "name", EntityType.VERTEX, false));
        // The degree-sorted copy carries the name property, and the first value its proxy yields
        // is expected to be Ann's.
        assertEquals("Ann", names.getValues().iterator().next().getValue());

        get(core.createCollection(session, graph, CollectionType.SET, EntityType.VERTEX, "left"));
        get(core.addAllToCollection(session, "left", List.of(1L, 2L)));
        // With the left set {1, 2}, the only edges that cross to the right side {3, 4} are 1->3
        // and 2->3. The edges 1->2 and 3->4 stay inside one side. The marker vertex property
        // isLeft is read back below.
        Graph bipartite = get(core.createBipartiteSubgraphFromLeftSet(session, graph, List.of(), List.of(), "left",
                "bipartite", "isLeft"));
        assertEquals(2, bipartite.getMetaData().getNumEdges());
        assertEquals(true, value("isLeft", EntityType.VERTEX, 2L, "bipartite"));
        // Ann is the only vertex with in-degree 0 in the sample, and the expected result holds
        // exactly her two out-edges, to 2 and 3.
        Graph byInDegree = get(core.createBipartiteSubgraphFromInDegree(session, graph, List.of(), List.of(),
                "byInDegree", "isSource", false));
        assertEquals(List.of(2L, 3L), neighbors("byInDegree", 1L));
        assertEquals(2, byInDegree.getMetaData().getNumEdges());
        // a failed subgraph leaves neither its marker property nor its temporary vertex set behind
        int collections = get(core.getCollections(session, graph)).size();
        // The first call fails because no vertex set named nope was created. The second fails on
        // the property list naming nope. Both use new marker names, which the next two checks look
        // for.
        assertThrows(ExecutionException.class, () -> get(core.createBipartiteSubgraphFromLeftSet(session, graph,
                List.of(), List.of(), "nope", "failed", "isLeftToo")));
        assertThrows(ExecutionException.class, () -> get(core.createBipartiteSubgraphFromInDegree(session, graph,
                List.of("nope"), List.of(), "failed", "isSourceToo", false)));
        assertFalse(get(core.getGraphResult(session, graph, false)).getVertexProperties().containsKey("isLeftToo"));
        assertEquals(collections, get(core.getCollections(session, graph)).size());

        // Edge weights are 1, 2, 5 and 1, so only the two weight-1 edges (1->2 and 3->4) pass the
        // < 2.0 test.
        Graph light = get(core.createSubgraphFromFilter(session, graph, Properties.ALL, Properties.ALL, new EdgeFilter("edge.weight < 2.0"),
                "light"));
        assertEquals(2, light.getMetaData().getNumEdges());
        // Only age is requested, so name is dropped from the clone while the values are kept, for
        // example Bob's 40.
        Graph clone = get(core.cloneGraph(session, graph, List.of("age"), List.of(), "clone"));
        assertEquals(Set.of("age"), clone.getVertexProperties().keySet());
        assertEquals(40, value("age", EntityType.VERTEX, 2L, "clone"));
        // with e = 0 each vertex keeps ceil(d^0) = 1 of its out-edges
        assertEquals(3, get(core.createSparsifiedSubgraph(session, graph, Properties.ALL, Properties.ALL, 0.0, "sparse")).getMetaData()
                .getNumEdges());
        // The vertex labels Person and City and the edge labels knows and livesIn each become one
        // table.
        Graph hetero = get(core.createHeterogeneousGraph(session, graph, new HeterogenizeStrategy(Properties.ALL, Properties.ALL, false,
                "hetero", false, false)));
        assertEquals(Set.of("Person", "City"), hetero.getVertexTables().keySet());
        assertEquals(Set.of("knows", "livesIn"), hetero.getEdgeTables().keySet());
        // an empty graph keeps its empty default tables
        get(core.createSubgraphFromFilter(session, graph, Properties.ALL, Properties.ALL, new EdgeFilter("edge.weight > 9.0"),
                "none"));
        // No weight exceeds 9.0, so the graph named none has no edges, and its heterogeneous copy
        // shows the default table V instead of label tables.
        assertEquals(Set.of("V"), get(core.createHeterogeneousGraph(session, "none", new HeterogenizeStrategy(Properties.ALL,
                Properties.ALL, false, "heteroNone", false, false))).getVertexTables().keySet());
    }

    /**
     * A change set is staged under a name and becomes a graph only through buildGraph. A null base
     * graph builds from scratch, while a named base applies the changes on top of that graph.
     */
    @Test
    void buildAndChangeGraphs() throws Exception {
        get(core.addChanges(session, "new", List.of(addVertex(10L, 1), addVertex(20L, 2)),
                List.of(new ChangeSetEntry<>(ChangeType.ADD, 0L, new EdgeChanges(0L, 10L, 20L))), null, null, null,
                IdGenerationStrategy.USER_IDS, IdGenerationStrategy.USER_IDS));
        // Age is declared as INTEGER because no base graph supplies it. Vertex 10 has age 1 and
        // vertex 20 has age 2, both set by addVertex.
        Graph built = get(core.buildGraph(session, null, "new", IdType.LONG, Map.of("age", PropertyType.INTEGER),
                Map.of(), "built", new GraphBuilderConfig(true, true)));
        assertEquals(2, built.getMetaData().getNumVertices());
        assertEquals(List.of(20L), neighbors("built", 10L));
        assertEquals(2, value("age", EntityType.VERTEX, 20L, "built"));
        // removing a vertex of a built graph removes its in-edges too
        get(core.addChanges(session, "fewer", List.of(new ChangeSetEntry<>(ChangeType.REMOVE, 20L, null)), List.of(), "built",
                null, null, IdGenerationStrategy.USER_IDS, IdGenerationStrategy.USER_IDS));
        assertEquals(0, get(core.buildGraph(session, "built", "fewer", IdType.LONG, Map.of(), Map.of(), "fewer",
                new GraphBuilderConfig(true, true))).getMetaData().getNumEdges());

        // This MODIFY entry changes Ann's age from 30 to 31.
        VertexChanges older = new VertexChanges(1L);
        older.getPropertyUpdates().put("age", 31);
        get(core.addChanges(session, "changes", List.of(new ChangeSetEntry<>(ChangeType.MODIFY, 1L, older),
                addVertex(5L, 9)), List.of(new ChangeSetEntry<>(ChangeType.ADD, 4L, new EdgeChanges(4L, 5L, 1L))), graph,
                null, null, IdGenerationStrategy.USER_IDS, IdGenerationStrategy.USER_IDS));
        // The sample plus vertex 5 gives 5 vertices, and edge 5->1 brings the edges to 5. Ann's
        // age is 31 only in the new graph.
        Graph changed = get(core.buildGraph(session, graph, "changes", IdType.LONG, Map.of(), Map.of(), "changed",
                new GraphBuilderConfig(true, true)));
        assertEquals(5, changed.getMetaData().getNumVertices());
        assertEquals(5, changed.getMetaData().getNumEdges());
        assertEquals(31, value("age", EntityType.VERTEX, 1L, "changed"));
        assertEquals(List.of(1L), neighbors("changed", 5L));
        assertEquals(30, value("age", EntityType.VERTEX, 1L, graph));

        // with generated edge ids, an existing edge is still removed by its own id
        get(core.addChanges(session, "removeEdge", List.of(), List.of(new ChangeSetEntry<>(ChangeType.REMOVE, 0L, null)),
                graph, null, null, IdGenerationStrategy.USER_IDS, IdGenerationStrategy.AUTO_GENERATED));
        // Removing edge 0 from the four sample edges leaves 3.
        assertEquals(3, get(core.buildGraph(session, graph, "removeEdge", IdType.LONG, Map.of(), Map.of(), "lessEdges",
                new GraphBuilderConfig(true, true))).getMetaData().getNumEdges());
    }

    /**
     * Builds an ADD entry whose key matches the VertexChanges id, with a single age update.
     */
    private static ChangeSetEntry<Long, VertexChanges> addVertex(long key, int age) {
        VertexChanges changes = new VertexChanges(key);
        changes.getPropertyUpdates().put("age", age);
        return new ChangeSetEntry<>(ChangeType.ADD, key, changes);
    }

    /**
     * This strategy is shared by the undirected, transposed and simplified copies: all vertex and
     * edge properties, plus the given new graph name.
     */
    private static MutationStrategy strategy(String newGraphName) {
        return new MutationStrategy(Properties.ALL, Properties.ALL, false, newGraphName, false, false);
    }

    /**
     * Returns outgoing neighbors only, unlike the BOTH lookup on the undirected graph. The
     * neighbor keys on the right side of the result go through sorted before being compared.
     */
    private static List<Object> neighbors(String graphName, long vertex) throws Exception {
        return sorted(get(core.getNeighbors(session, graphName, vertex, Direction.OUTGOING, IdType.LONG)).getRight());
    }
}
