/*
 * Runs the built-in algorithms on small hand-built directed graphs and compares their output
 * properties with values traced by hand. Each test allocates its properties through property(),
 * which registers them in this instance's vertex or edge PropertyMap. It then builds the graph
 * with graph() over those maps and calls the algorithm with the property names. Edge filters come
 * from withoutEdge, which accepts every edge id but one.
 */
package oracle.pgx.algorithms.builtin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.engine.invocation.AotInvokeableProvider;
import oracle.pgx.engine.invocation.Invokeable;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.LongVect;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

import org.junit.jupiter.api.Test;

class BuiltinAlgorithmsTest {

    /**
     * A plain factory shared by all tests; every array it allocates adds to the process-wide byte
     * count.
     */
    private static final DataStructureFactory FACTORY = new DataStructureFactory();

    /**
     * JUnit makes a new test instance for each test method by default, so each test starts with
     * empty maps.
     */
    private final PropertyMap vertexProps = new PropertyMap();
    private final PropertyMap edgeProps = new PropertyMap();

    /**
     * The tests list edges sorted by source, so edge id i is src[i] -> dst[i]; the expected edge
     * ids and filters below depend on that.
     */
    private GmGraphWithProperties graph(int n, int[] src, int[] dst) {
        GmGraph graph = GmGraph.fromEdges(FACTORY, true, n, src, dst);
        return GmGraphWithProperties.create(graph, vertexProps, edgeProps, null, null);
    }

    /**
     * The cast to P is unchecked: a caller expecting the wrong property class gets a
     * ClassCastException at its own assignment, not here.
     */
    private <P extends GmProperty<?>> P property(PropertyMap props, String name, PropertyType type, long size) {
        @SuppressWarnings("unchecked")
        P property = (P) JavaPropertyFactory.allocatePropertyForSize(FACTORY, type, size);
        props.put(name, property);
        return property;
    }

    /** Filter that rejects one edge. */
    private static FilterEvaluator withoutEdge(long rejected) {
        // evaluateVertex throws, so a test fails if an algorithm consults this filter for vertices
        // instead of edges.
        return new FilterEvaluator() {
            @Override
            public FilterType getType() {
                return FilterType.EDGE;
            }

            @Override
            public boolean evaluateVertex(int vertex) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean evaluateEdge(long edge) {
                return edge != rejected;
            }
        };
    }

    @Test
    void theBuiltinsAreFoundAndInvokeable() throws Exception {
        Iterable<Invokeable> invokeables = new AotInvokeableProvider(null, null).getInvokeables(null);
        Set<String> ids = StreamSupport.stream(invokeables.spliterator(), false).map(Invokeable::getId)
            .collect(Collectors.toSet());
        // The set must equal exactly these seven ids: a missing or an extra builtin fails the
        // test.
        assertEquals(Set.of("pgx_builtin_m2_randomwalk", "pgx_builtin_m1a_property_count_long",
            "pgx_builtin_m1b_property_count_int", "pgx_builtin_s8_sparsification", "pgx_builtin_o1_filtered_bfs",
            "pgx_builtin_p1b_single_source_single_destination_filtered_dijkstra",
            "pgx_builtin_p2b_single_source_single_destination_filtered_bidirectional_dijkstra"), ids);
    }

    @Test
    void randomWalksFollowEdgesAndHaveTheAskedLength() {
        // 0 -> 1 -> 2 -> 0, 2 -> 3, and 3 has no out-edge
        LongVectProperty walks = (LongVectProperty) JavaPropertyFactory.allocateVectorPropertyForSize(FACTORY,
            PropertyType.LONG, 4, 5 * 3);
        // Five steps per walk and three walks per vertex are packed into one vector of dimension
        // 15, with walk w taking elements w * 5 to w * 5 + 4.
        vertexProps.put("walks", walks);
        GmGraphWithProperties g = graph(4, new int[] {0, 1, 2, 2}, new int[] {1, 2, 0, 3});
        new RandomWalk(TaskContext.DEFAULT_TASK_CONTEXT).randomWalk(g, 5, 3, "walks");

        for (int v = 0; v < 4; v++) {
            LongVect vertexWalks = walks.get(v);
            assertEquals(15, vertexWalks.getDimension());
            for (int w = 0; w < 3; w++) {
                // Element 0 of each walk is the vertex it starts from.
                assertEquals(v, vertexWalks.get(w * 5));
                for (int k = 1; k < 5; k++) {
                    long from = vertexWalks.get(w * 5 + k - 1);
                    long to = vertexWalks.get(w * 5 + k);
                    // Vertex 3 has no out-edge, so once a walk reaches it every later slot is -1,
                    // for example 0, 1, 2, 3, -1.
                    if (from == 3 || from == -1) {
                        assertEquals(-1, to);
                    } else {
                        // Any other step must land on an out-neighbor of the previous vertex.
                        assertTrue(g.getGraph().getNeighborIdStream((int) from, Direction.OUTGOING)
                            .anyMatch(u -> u == to));
                    }
                }
            }
        }
    }

    @Test
    void propertyCountCountsTheVerticesSharingAValue() {
        GmLongProperty ids = property(vertexProps, "id", PropertyType.LONG, 4);
        GmIntegerProperty count = property(vertexProps, "count", PropertyType.INTEGER, 4);
        long[] values = {5, 7, 5, 5};
        for (int v = 0; v < 4; v++) {
            ids.set(v, values[v]);
        }
        new PropertyCount().propertyCountLong(graph(4, new int[] {0}, new int[] {1}), "id", "count");
        // Value 5 is held by vertices 0, 2 and 3, and value 7 by vertex 1 alone, giving 3, 1, 3,
        // 3.
        assertArrayEquals(new int[] {3, 1, 3, 3}, new int[] {count.get(0), count.get(1), count.get(2), count.get(3)});
    }

    @Test
    void sparsificationKeepsTheEdgesInsideDenseRegions() {
        // triangle 0, 1, 2 (edges 0->1, 0->2, 1->2), and 2 -> 3, 2 -> 4, 3 -> 4 outside of it
        GmIntegerProperty keep = property(vertexProps, "keep", PropertyType.INTEGER, 5);
        GmDoubleProperty sim = property(edgeProps, "sim", PropertyType.DOUBLE, 6);
        GmGraphWithProperties g = graph(5, new int[] {0, 0, 1, 2, 2, 3}, new int[] {1, 2, 2, 3, 4, 4});
        // Out-degrees 2, 1, 2, 1, 0 with exponent 0.5 give ceil(sqrt(d)) = 2, 1, 2, 1, 0 kept
        // edges.
        new LocalSparsification().sparsification(g, 0.5, "keep", "sim");

        // out-degree d keeps ceil(d^0.5)
        assertArrayEquals(new int[] {2, 1, 2, 1, 0},
            new int[] {keep.get(0), keep.get(1), keep.get(2), keep.get(3), keep.get(4)});
        // closed neighborhoods: 0 {0,1,2}, 1 {0,1,2}, 2 {0,1,2,3,4}, 3 {2,3,4}, 4 {2,3,4}
        double[] expected = {1.0, 3 / 5.0, 3 / 5.0, 3 / 5.0, 3 / 5.0, 1.0};
        // Each edge's value is the shared members over the combined members of its endpoints'
        // closed neighborhoods, ignoring direction. Edge 2 -> 3 shares 2, 3 and 4 out of 0 to 4,
        // giving 3/5, while edge 3 -> 4 shares all of 2, 3 and 4, giving 1.
        for (int e = 0; e < 6; e++) {
            // A tolerance is needed because 3 / 5.0 has no exact binary form.
            assertEquals(expected[e], sim.get(e), 1e-9);
        }
    }

    @Test
    void filteredBfsGivesHopDistancesAndParents() {
        // 0 -> 1, 0 -> 2, 1 -> 3, 2 -> 3, 3 -> 4; the filter rejects edge 0 (0 -> 1)
        GmIntegerProperty distance = property(vertexProps, "distance", PropertyType.INTEGER, 5);
        GmNodeProperty<?> parent = property(vertexProps, "parent", PropertyType.VERTEX, 5);
        GmEdgeProperty<?> parentEdge = property(vertexProps, "parentEdge", PropertyType.EDGE, 5);
        GmGraphWithProperties g = graph(5, new int[] {0, 0, 1, 2, 3}, new int[] {1, 2, 3, 3, 4});
        // With edge 0 rejected, vertex 1 is unreached; 2 is one hop away and 3 is two hops away
        // via 2. Vertex 4, three hops away, is expected to be unreached too, which matches a limit
        // of 2 hops.
        new FilteredBfs().filteredBfs(g, 0, null, withoutEdge(0), false, false, 2, "distance", "parent",
            "parentEdge");

        // -1 marks an unreached vertex, both as a distance and as a parent.
        int inf = -1;
        assertArrayEquals(new int[] {0, inf, 1, 2, inf},
            new int[] {distance.get(0), distance.get(1), distance.get(2), distance.get(3), distance.get(4)});
        // The source is its own parent, and 3 hangs under 2 because 1 -> 3 is cut off along with
        // 1.
        assertArrayEquals(new int[] {0, -1, 0, 2, -1},
            new int[] {parent.get(0), parent.get(1), parent.get(2), parent.get(3), parent.get(4)});
        // Edge 3 is 2 -> 3, the edge through which 3 was reached.
        assertEquals(3, parentEdge.get(3));
    }

    @Test
    void bothDijkstrasFindTheCheapestFilteredPath() {
        // 0 -> 1 (1), 0 -> 2 (4), 1 -> 2 (1), 1 -> 3 (5), 2 -> 3 (1), 3 -> 4 (1); 5 is unreachable
        GmDoubleProperty weight = property(edgeProps, "weight", PropertyType.DOUBLE, 6);
        double[] weights = {1, 4, 1, 5, 1, 1};
        for (int e = 0; e < 6; e++) {
            weight.set(e, weights[e]);
        }
        GmNodeProperty<?> parent = property(vertexProps, "parent", PropertyType.VERTEX, 6);
        GmEdgeProperty<?> parentEdge = property(vertexProps, "parentEdge", PropertyType.EDGE, 6);
        GmGraphWithProperties g = graph(6, new int[] {0, 0, 1, 1, 2, 3}, new int[] {1, 2, 2, 3, 3, 4});
        FilteredDijkstra dijkstra = new FilteredDijkstra();

        // Both variants write into the same parent properties and must give the same answers.
        for (boolean bidirectional : new boolean[] {false, true}) {
            // without 1 -> 2 (edge 2) the cheapest path to 4 is 0 -> 2 -> 3 -> 4 (6), not 0 -> 1 -> 3 -> 4 (7)
            boolean found = bidirectional
                ? dijkstra.filteredBidirectionalDijkstra(g, "weight", 0, 4, withoutEdge(2), "parent", "parentEdge")
                : dijkstra.filteredDijkstra(g, "weight", 0, 4, withoutEdge(2), "parent", "parentEdge");
            assertTrue(found);
            // Following parents back from 4 gives 4, 3, 2, 0, which costs 4 + 1 + 1 = 6 over edges
            // 1, 4 and 5.
            assertEquals(0, parent.get(0));
            assertEquals(3, parent.get(4));
            assertEquals(2, parent.get(3));
            assertEquals(0, parent.get(2));
            // Edge 4 is 2 -> 3 and edge 1 is 0 -> 2.
            assertEquals(4, parentEdge.get(3));
            assertEquals(1, parentEdge.get(2));

            // Vertex 5 has no edges at all, so no path exists and each variant returns false.
            assertFalse(bidirectional
                ? dijkstra.filteredBidirectionalDijkstra(g, "weight", 0, 5, withoutEdge(2), "parent", "parentEdge")
                : dijkstra.filteredDijkstra(g, "weight", 0, 5, withoutEdge(2), "parent", "parentEdge"));
        }
    }
}
