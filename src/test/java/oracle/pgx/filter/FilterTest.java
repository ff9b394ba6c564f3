/*
 * Tests the filter language on a four-vertex, four-edge graph held in memory, with no engine. A
 * PrepareContext subclass gives the evaluator the graph's main tables and the property arrays from
 * two name maps. Each test either evaluates vertices or edges one id at a time or asks
 * CollectionGenerator for a filled collection. The constructor fills ages {30, 20, 50, 10}, names
 * {a, b, null, d} and weights {0.5, 2.0, 1.5, 3.0}, indexed by vertex and edge id. The missing
 * name of vertex 2 drives the null cases.
 */
package oracle.pgx.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.evaluation.collections.CollectionGenerator;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.junit.jupiter.api.Test;

/**
 * Filters on the graph 0->1, 0->2, 1->2, 2->3 with vertex properties age and name and the edge
 * property weight.
 */
class FilterTest {

    private static final DataStructureFactory FACTORY = new DataStructureFactory();
    /**
     * A directed graph of 4 vertices, where edge i runs from the i-th source to the i-th
     * destination. This gives the edge ids 0 to 3 that the edge test lists.
     */
    private final GmGraph graph = GmGraph.fromEdges(FACTORY, true, 4, new int[] {0, 0, 1, 2}, new int[] {1, 2, 2, 3});
    /**
     * The context looks properties up by name in this map and the next one, which the constructor
     * fills through property().
     */
    private final Map<String, GmProperty<?>> vertexProps = new HashMap<>();
    private final Map<String, GmProperty<?>> edgeProps = new HashMap<>();

    FilterTest() {
        GmProperty<Object> age = property(vertexProps, "age", PropertyType.INTEGER, 4);
        GmProperty<Object> name = property(vertexProps, "name", PropertyType.STRING, 4);
        GmProperty<Object> weight = property(edgeProps, "weight", PropertyType.DOUBLE, 4);
        Object[] ages = {30, 20, 50, 10};
        Object[] names = {"a", "b", null, "d"};
        Object[] weights = {0.5, 2.0, 1.5, 3.0};
        // Vertices and edges both number 4, so one loop fills all three arrays at the same index.
        for (int i = 0; i < 4; i++) {
            age.SET(i, ages[i]);
            name.SET(i, names[i]);
            weight.SET(i, weights[i]);
        }
    }

    /**
     * Allocates a property of the given type for size elements and registers it by name. It
     * returns the property cast to Object values so the constructor can SET boxed values of any
     * type.
     */
    @SuppressWarnings("unchecked")
    private static GmProperty<Object> property(Map<String, GmProperty<?>> props, String name, PropertyType type,
            long size) {
        GmProperty<?> property = JavaPropertyFactory.allocatePropertyForSize(FACTORY, type, size);
        props.put(name, property);
        return (GmProperty<Object>) property;
    }

    /**
     * This initializer runs before the constructor body, but the maps are read only when the
     * evaluator calls back, and by then they are filled. Every table index maps to the single main
     * table, every property counts as dense, the graph is directed and there are no labels.
     */
    private final PrepareContext context = new PrepareContext(null, true) {
        private GmProperty<?> find(String name, EntityType entityType) {
            GmProperty<?> property = (entityType == EntityType.VERTEX ? vertexProps : edgeProps).get(name);
            // The expected message for an unknown property in the last test is not this one, so
            // that error comes from the filter before any lookup reaches here.
            if (property == null) {
                throw new IllegalArgumentException("no property " + name);
            }
            return property;
        }

        @Override
        public GmEdgeTable getEdgeTable(int edgeTableIndex) {
            return graph.getMainEdgeTable();
        }

        @Override
        public GmVertexTable getVertexTable(int vertexTableIndex) {
            return graph.getMainVertexTable();
        }

        @Override
        public PropertyType getTypeInfo(String propertyName, EntityType entityType) {
            return find(propertyName, entityType).getType();
        }

        @Override
        public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
            return find(propertyName, entityType);
        }

        @Override
        public boolean isDenseProperty(String propertyName, EntityType entityType) {
            return true;
        }

        @Override
        public VertexKeyMapping getVertexKeyMapping() {
            return graph.getVertexKeyMapping();
        }

        @Override
        public boolean isGraphDirected() {
            return true;
        }

        @Override
        public GmStringProperty getEdgeLabel() {
            return null;
        }

        @Override
        public GmSetProperty<String> getVertexLabels() {
            return null;
        }
    };

    /**
     * Evaluates the vertex filter on ids 0 to 3 in turn and keeps the matching ids in ascending
     * order.
     */
    private List<Integer> selectedVertices(String expression) {
        ConcurrentFilterEvaluator evaluator =
                ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(new VertexFilter(expression), context, graph);
        List<Integer> selected = new ArrayList<>();
        for (int v = 0; v < graph.numVertices(); v++) {
            if (evaluator.evaluateVertex(v)) {
                selected.add(v);
            }
        }
        return selected;
    }

    @Test
    void vertexFilterFillsCollectionInIdOrder() {
        // Vertex 0 (age 30, out-degree 2) and vertex 2 (age 50, out-degree 1) pass the first part.
        // Vertex 1 (age 20) and vertex 3 (age 10) fail it, and each has in-degree 1, so neither
        // matches.
        GraphFilter filter = new VertexFilter("vertex.age > 25 and vertex.outDegree() > 0 || vertex.inDegree() = 0");
        VertexCollection sequence = (VertexCollection) CollectionGenerator.createFromFilter(filter, context)
                .createCollection(graph, CollectionType.SEQUENCE, true);
        List<Integer> elements = new ArrayList<>();
        VertexIterator it = sequence.iterator();
        while (it.hasNext()) {
            elements.add(it.nextInt());
        }
        assertEquals(List.of(0, 2), elements);
    }

    @Test
    void edgeFilterReadsEdgeAndEndpointProperties() {
        // Edge 1 matches because 2.0 > 1.0 and 30 < 50. Edge 2 matches because 1.5 > 1.0 and 20 <
        // 50. Edge 3 fails 50 < 10, but its destination is vertex 3. Edge 0 fails both parts.
        ConcurrentFilterEvaluator evaluator = ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(
                new EdgeFilter("edge.weight > 1.0 && src.age < dst.age || dst.id() = 3"), context, graph);
        // edges in id order: 0->1 (0.5), 0->2 (2.0), 1->2 (1.5), 2->3 (3.0)
        List<Long> selected = new ArrayList<>();
        for (long e = 0; e < graph.numEdges(); e++) {
            if (evaluator.evaluateEdge(e)) {
                selected.add(e);
            }
        }
        assertEquals(List.of(1L, 2L, 3L), selected);
    }

    @Test
    void precedenceAndNulls() {
        // The middle term is -2 * 3 + 10 / 4 = -6 + 2 = -4. It holds only if integer division
        // truncates and * and / bind tighter than + and -.
        assertEquals(List.of(0, 1, 2, 3), selectedVertices(
                "1 + 2 * 3 = 7 && (1 + 2) * 3 = 9 && -2 * 3 + 10 / 4 = -4 && 7 % 4 = 3 && 2.5 * 2 = 5"));
        // Every vertex matches only if && binds tighter than ||. true || (false && false) is true,
        // while (true || false) && false would be false.
        assertEquals(List.of(0, 1, 2, 3), selectedVertices("true || false && false"));
        // ! binds looser than a comparison
        assertEquals(List.of(1, 2, 3), selectedVertices("!vertex.age = 30"));
        // vertex 2 has no name: a comparison with it is unknown, and so is its negation
        assertEquals(List.of(0, 3), selectedVertices("!(vertex.name = 'b')"));
        // Only vertex 1 matches here: for the others false || null, or null || null for vertex 2,
        // is not true, so an unknown result is not selected. With || true, even vertex 2's unknown
        // comparison becomes true.
        assertEquals(List.of(1), selectedVertices("vertex.name = 'b' || null"));
        assertEquals(List.of(0, 1, 2, 3), selectedVertices("vertex.name = 'b' || true"));
        // null && true is unknown for every vertex, so no vertex is selected.
        assertEquals(List.of(), selectedVertices("null && true"));
    }

    @Test
    void malformedExpressionOrUnknownPropertyIsRefusedWithPosition() {
        // The expression is 17 characters long, so position 17 lies just past its end, where the
        // missing operand should be.
        IllegalArgumentException malformed = assertThrows(IllegalArgumentException.class,
            () -> selectedVertices("vertex.age > (3 +"));
        assertTrue(malformed.getMessage().contains("at position 17"), malformed.getMessage());
        // Counting from 0, 'agee' starts at index 25: 18 characters of "vertex.age > 3 && " plus 7
        // of "vertex.".
        IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
            () -> selectedVertices("vertex.age > 3 && vertex.agee < 3"));
        assertTrue(unknown.getMessage().contains("unknown vertex property 'agee' at position 25"), unknown.getMessage());
        // weight is a registered edge property, yet a vertex filter that reads edge is still
        // expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> selectedVertices("edge.weight > 1"));
    }
}
