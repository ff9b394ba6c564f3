/*
 * Runs the search in one pass: it first resets the three output properties over all vertices, then
 * seeds the root and expands a FIFO queue level by level. The parent property doubles as the
 * visited mark. A vertex is enqueued at most once, when its parent is first set, so each distance
 * is the hop count of the first path found in queue order.
 */
package oracle.pgx.algorithms.builtin;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmNodeProperty;

/**
 * pgx_builtin_o1_filtered_bfs: breadth-first search from root, taking only the edges the navigator
 * lets a path take (see {@link Topology#passes}), up to maxDepth hops. Writes the hop distance of
 * each reached vertex (unreached ones get Integer.MAX_VALUE if initWithInf, else -1), its parent and
 * the edge from the parent (-1 if unreached; the root is its own parent). With reverse the edges
 * are followed backwards.
 */
public class FilteredBfs {

    public FilteredBfs() {
        this(TaskContext.DEFAULT_TASK_CONTEXT);
    }

    /**
     * The context is accepted and not used; the no-argument constructor passes the default one.
     */
    public FilteredBfs(TaskContext context) {
    }

    public void filteredBfs(GmGraphWithProperties graph, int root, GmEntityTableWithProperties<?> rootTable,
            FilterEvaluator navigator, boolean initWithInf, boolean reverse, int maxDepth, String distanceProperty,
            String parentProperty, String parentEdgeProperty) {
        GmGraph topology = graph.getGraph();
        GmVertexTableWithProperties vertices = graph.getMainVertexTable();
        GmIntegerProperty distance = (GmIntegerProperty) vertices.getProperty(distanceProperty);
        GmNodeProperty<?> parent = (GmNodeProperty<?>) vertices.getProperty(parentProperty);
        GmEdgeProperty<?> parentEdge = (GmEdgeProperty<?>) vertices.getProperty(parentEdgeProperty);
        int unreached = initWithInf ? Integer.MAX_VALUE : -1;
        int n = topology.numVertices();
        // The fills cover ids 0 to n-1 of the whole topology, so every vertex, reached or not,
        // holds the unreached values before the search writes any.
        distance.fill(unreached, 0, n);
        parent.fill(-1, 0, n);
        parentEdge.fill(-1L, 0, n);

        // The root gets distance 0 and itself as parent. This also marks it visited, so no edge
        // leads back to it, and its parentEdge stays -1.
        distance.set(root, 0);
        parent.set(root, root);
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        queue.enqueue(root);
        while (!queue.isEmpty()) {
            int v = queue.dequeueInt();
            // A dequeued vertex always has its depth set, since it was written before the vertex
            // was enqueued.
            int depth = distance.get(v);
            // Vertices at maxDepth are kept but not expanded. With maxDepth 2, vertices two hops
            // away get distance 2 and nothing farther is reached; maxDepth 0 or less leaves only
            // the root reached.
            if (depth >= maxDepth) {
                continue;
            }
            // The direction flag is the negation of reverse, so one callback serves both
            // directions. The parent test comes first and short-circuits, so the navigator is
            // asked only about edges to vertices not yet reached.
            Topology.edges(topology, v, !reverse, (edge, u) -> {
                if (parent.get(u) == -1 && Topology.passes(navigator, edge, u)) {
                    distance.set(u, depth + 1);
                    parent.set(u, v);
                    parentEdge.set(u, edge);
                    queue.enqueue(u);
                }
            });
        }
    }

    public static final class Definition extends BuiltinAlgorithm {
        public Definition() {
            super("pgx_builtin_o1_filtered_bfs", FilteredBfs.class, metaData("filteredBfs", ReturnType.VOID,
                graph(),
                bound("root", int.class, ArgumentType.NODE_ID_IN),
                bound("navigator", FilterEvaluator.class, ArgumentType.GENERIC_FILTER),
                in("initWithInf", boolean.class),
                in("reverse", boolean.class),
                in("maxDepth", int.class),
                property("distance", GmIntegerProperty.class, EntityType.VERTEX, ArgumentKind.OUTPUT),
                property("parent", GmNodeProperty.class, EntityType.VERTEX, ArgumentKind.OUTPUT),
                property("parentEdge", GmEdgeProperty.class, EntityType.VERTEX, ArgumentKind.OUTPUT)));
        }
    }
}
