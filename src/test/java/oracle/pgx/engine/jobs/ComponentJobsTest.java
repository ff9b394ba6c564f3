/*
 * Runs the core's collection, map and scalar jobs on the sample graph from JobTestBase, then reads
 * results back through proxies: properties, components, paths and all-paths. Created objects are
 * referred to by session-scoped names, and destroying one makes later lookups fail with
 * ExecutionException. The components and elements helpers are shared by several tests; elements
 * sorts because proxies give no fixed order.
 */
package oracle.pgx.engine.jobs;

import static oracle.pgx.engine.jobs.EngineJobsTest.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.filter.VertexFilter;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

import org.junit.jupiter.api.Test;

/** Jobs 8 to 11: collections, maps, scalars and reading results through proxies. */
class ComponentJobsTest extends JobTestBase {

    @Test
    void collections() throws Exception {
        // Creates an empty SET of vertices named "people" for this graph.
        CollectionInfo people = get(core.createCollection(session, graph, CollectionType.SET, EntityType.VERTEX, "people"));
        assertEquals("people", people.name);
        get(core.addAllToCollection(session, "people", List.of(1L, 2L, 3L)));
        get(core.removeAllFromCollection(session, "people", List.of(2L)));
        // Vertex 1 was added and kept; vertex 2 was added and then removed.
        assertTrue(get(core.containsElement(session, "people", 1L)));
        assertFalse(get(core.containsElement(session, "people", 2L)));
        assertTrue(get(core.isCollectionMutable(session, "people")));
        get(core.cloneCollection(session, "people", "clone"));
        get(core.clearCollection(session, "people"));
        // The clone was made before clear, so it keeps 1 and 3; clear empties only the original.
        assertEquals(List.of(1L, 3L), elements("clone"));
        assertEquals(List.of(), elements("people"));

        get(core.createCollectionFromFilter(session, graph, CollectionType.SET, new VertexFilter("vertex.age > 35"), "old"));
        // Of the sample vertices, only 2 and 3 pass the age > 35 filter.
        assertEquals(List.of(2L, 3L), elements("old"));
        get(core.toMutableCollection(session, "old", "oldMutable"));
        // The filtered collection is copied into a new one, oldMutable, which is mutable.
        assertTrue(get(core.isCollectionMutable(session, "oldMutable")));
        assertEquals(CollectionType.SET, get(core.getCollection(session, "old", graph)).collectionType);
        // A cleared collection is still listed; only destroyCollection removes it.
        assertTrue(get(core.getCollections(session, graph)).stream().map(c -> c.name).collect(Collectors.toSet())
                .containsAll(Set.of("people", "clone", "old", "oldMutable")));
        get(core.destroyCollection(session, "clone", false));
        // After destroyCollection, the name "clone" no longer resolves.
        assertThrows(ExecutionException.class, () -> elements("clone"));

        get(core.createCollection(session, CollectionType.SEQUENCE, PropertyType.INTEGER, "ints"));
        get(core.addAllToCollection(session, "ints", List.of(3, 1, 3)));
        // A SEQUENCE keeps duplicates, so 3, 1, 3 gives a size of 3.
        assertEquals(3, get(core.getCollectionProxy(session, "ints")).size());
        // a collection of values belongs to no graph and is not listed among the graph's
        assertFalse(get(core.getCollections(session, graph)).stream().anyMatch(c -> c.name.equals("ints")));

        String components = components().getComponentNamespace();
        // In the components helper's split, vertex 4 is the only member of component 1.
        assertTrue(get(core.containsElementWrappedCollection(session, components, 1, 4L)));
        get(core.createCollectionFromComponent(session, components, 0, "firstComponent"));
        // Component 0 holds vertices 1, 2 and 3.
        assertEquals(List.of(1L, 2L, 3L), elements("firstComponent"));
        get(core.destroyWrappedCollection(session, components, false));
        // Destroying the wrapped collection also removes access to its component collections.
        assertThrows(ExecutionException.class, () -> get(core.getComponentCollectionProxy(session, components, 0)));
    }

    @Test
    void maps() throws Exception {
        get(core.createMap(session, graph, PropertyType.VERTEX, PropertyType.DOUBLE, "ranks"));
        get(core.setMapEntry(session, "ranks", 1L, 0.5));
        get(core.setMapEntry(session, "ranks", 2L, 0.9));
        get(core.setMapEntry(session, "ranks", 3L, 0.1));
        // removeMapEntry returns true because key 3 was present.
        assertTrue(get(core.removeMapEntry(session, "ranks", 3L)));
        get(core.createCollection(session, graph, CollectionType.SET, EntityType.VERTEX, "top"));
        get(core.extractTopKFromMap(session, "ranks", "top", 1));
        // With 3 removed, the largest value is 0.9 for vertex 2, so top-1 gives [2].
        assertEquals(List.of(2L), elements("top"));

        get(core.createMap(session, PropertyType.STRING, PropertyType.INTEGER, "counts"));
        // setMapEntry returns the previous value: null for a new key, then the 1 it replaces.
        assertNull(get(core.setMapEntry(session, "counts", "a", 1)));
        assertEquals(1, get(core.setMapEntry(session, "counts", "a", 2)));
        MapProxy<String, Integer> counts = get(core.getMapProxy(session, "counts"));
        // Overwriting "a" leaves a single entry.
        assertEquals(1, counts.size());
        assertEquals(2, counts.get("a"));
        get(core.destroyMap(session, "counts", false));
        assertThrows(ExecutionException.class, () -> get(core.getMapProxy(session, "counts")));
    }

    @Test
    void scalars() throws Exception {
        get(core.createScalar(session, graph, PropertyType.INTEGER, 0, "count"));
        get(core.setScalarValue(session, "count", 5));
        assertEquals(5, get(core.getScalarValue(session, "count")).getValue());
        get(core.destroyScalar(session, "count", false));
        // After destroyScalar, the name "count" no longer resolves.
        assertThrows(ExecutionException.class, () -> get(core.getScalarValue(session, "count")));
    }

    @Test
    void proxies() throws Exception {
        PropertyProxy<Integer> ages = get(core.getPropertyProxy(session, graph, "age", EntityType.VERTEX, false));
        // The sample graph has four vertices, and vertex 3 has the largest age, 50.
        assertEquals(4, ages.size());
        assertEquals(50, ages.getValueFor(3L));
        Map.Entry<Object, Integer> oldest = ages.getTopKValues(1).iterator().next();
        assertEquals(Map.entry(3L, 50), Map.entry(oldest.getKey(), oldest.getValue()));
        // A null property name with the last flag set reads the edge labels; they are sorted
        // because proxy order is not fixed.
        PropertyProxy<String> labels = get(core.getPropertyProxy(session, graph, null, EntityType.EDGE, true));
        List<Object> labelValues = new java.util.ArrayList<>();
        labels.getValues().forEach(e -> labelValues.add(e.getValue()));
        assertEquals(List.of("knows", "knows", "knows", "livesIn"), sorted(labelValues));

        ComponentsProxy components = components();
        // The helper gives vertex 4 id 1 and the rest id 0, so there are two components.
        assertEquals(2, components.size());
        assertEquals(1, components.getComponentIdForNode(4L));
        assertEquals(List.of(1L, 2L, 3L), sorted(get(core.getComponentCollectionProxy(session,
                components.getComponentNamespace(), 0))));

        // cheapest path 1 -> 4 by weight: 1 -> 2 -> 3 -> 4 (cost 4), not 1 -> 3 -> 4 (cost 6)
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.VERTEX, 0, "parent", false));
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.EDGE, 0, "parentEdge", false));
        // no vertex has a parent yet, but the path from a vertex to itself exists, with no hops
        PathProxy toSelf = get(core.getPathProxy(session, graph, 1L, 1L, "weight", "parent", "parentEdge"));
        // The empty parent properties still give a path from 1 to itself, made of one node.
        assertTrue(toSelf.exists());
        assertEquals(List.of(1L), toSelf.getNodes());
        // The filtered Dijkstra writes each vertex's parent vertex and edge into the two
        // properties and returns true when it reaches vertex 4.
        assertTrue(get(core.runAnalysis(session, "pgx_builtin_p1b_single_source_single_destination_filtered_dijkstra",
                new Argument[] {new Argument(ArgumentType.GRAPH, graph), new Argument(ArgumentType.EDGE_PROPERTY, "weight"),
                    new Argument(ArgumentType.NODE_ID_IN, 1L), new Argument(ArgumentType.NODE_ID_IN, 4L),
                    new Argument(ArgumentType.PATH_FINDING_FILTER, new EdgeFilter("edge.weight < 10.0")),
                    new Argument(ArgumentType.NODE_PROPERTY, "parent"), new Argument(ArgumentType.NODE_PROPERTY, "parentEdge")},
                Boolean.class, null)).getReturnValue());
        // The path is rebuilt from the parent properties the analysis just filled.
        PathProxy path = get(core.getPathProxy(session, graph, 1L, 4L, "weight", "parent", "parentEdge"));
        assertTrue(path.exists());
        assertEquals(List.of(1L, 2L, 3L, 4L), path.getNodes());
        assertEquals(4.0, path.getCost());
        AllPathsProxy all = get(core.getAllPathsProxy(session, graph, 1L, "weight", null, "parent", "parentEdge"));
        // Read from the same parent properties, the path to 3 follows 1 → 2 → 3 and costs 3.
        assertEquals(3.0, all.getPath(3L).getCost());

        get(core.createCollection(session, graph, CollectionType.SEQUENCE, EntityType.VERTEX, "nodes"));
        get(core.addAllToCollection(session, "nodes", List.of(3L, 4L)));
        get(core.createCollection(session, graph, CollectionType.SEQUENCE, EntityType.EDGE, "edges"));
        get(core.addAllToCollection(session, "edges", List.of(get(core.getEdges(session, graph, 3L,
                Direction.OUTGOING)).getRight().nextLong())));
        // Builds a path from given vertex and edge sequences rather than from parent properties.
        PathProxy given = get(core.getPathProxy(session, graph, "nodes", "edges"));
        assertEquals(1, given.getPathLength());
        assertEquals(List.of(3L, 4L), given.getNodes());
    }

    /** Two components of the sample graph, given by a new vertex property: {1, 2, 3} and {4}. */
    private static ComponentsProxy components() throws Exception {
        // A null name makes the core pick one, which is read back; every vertex starts at 0.
        String comp = get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.LONG, 0, null, false))
                .getName();
        get(core.setProperty(session, graph, comp, EntityType.VERTEX, Map.<Object, Long>of(4L, 1L), 0L));
        // Vertex 4 is set to 1 and the others stay at 0, so two components are declared.
        return get(core.getComponentsProxy(session, graph, comp, 2));
    }

    private static List<Object> elements(String collection) throws Exception {
        // Sorted so that comparisons do not depend on the proxy's order.
        return sorted(get(core.getCollectionProxy(session, collection)));
    }
}
