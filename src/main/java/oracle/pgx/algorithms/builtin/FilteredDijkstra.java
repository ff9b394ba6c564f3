/*
 * Both searches read edge weights from a double edge property and write the result into two vertex
 * properties, which parents and parentEdges reset to -1 before src is marked as its own parent.
 * The one-way search settles vertices in order of distance from src and stops as soon as dst is
 * settled. The bidirectional search grows a forward tree into the parent properties and a backward
 * tree into local arrays, and on success splices the backward half onto the parents. Both
 * Definition classes share the argument list built by pathMetaData and differ only in id and
 * method name.
 */
package oracle.pgx.algorithms.builtin;

import it.unimi.dsi.fastutil.doubles.DoubleHeapIndirectPriorityQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmNodeProperty;

/**
 * pgx_builtin_p1b_single_source_single_destination_filtered_dijkstra and its bidirectional form
 * p2b: the cheapest path from src to dst by the edge weights, taking only the edges the filter lets
 * a path take (see {@link Topology#passes}). Returns whether dst is reachable and writes the path
 * as parents: the parent of each vertex on it and the edge from the parent (src is its own parent;
 * -1 marks vertices off the search). Legacy argument layout: the ids come without their tables.
 */
public class FilteredDijkstra {

    public FilteredDijkstra() {
        this(TaskContext.DEFAULT_TASK_CONTEXT);
    }

    /**
     * The context is accepted and not used.
     */
    public FilteredDijkstra(TaskContext context) {
    }

    public boolean filteredDijkstra(GmGraphWithProperties graph, String weightProperty, int src, int dst,
            FilterEvaluator filter, String parentProperty, String parentEdgeProperty) {
        GmGraph topology = graph.getGraph();
        GmDoubleProperty weight = (GmDoubleProperty) graph.getMainEdgeTable().getProperty(weightProperty);
        // The fills inside parents and parentEdges must come before src is set as its own parent,
        // or the reset would wipe that entry.
        GmNodeProperty<?> parent = parents(graph, parentProperty);
        GmEdgeProperty<?> parentEdge = parentEdges(graph, parentEdgeProperty);
        parent.set(src, src);
        double[] distance = infinite(topology.numVertices());
        distance[src] = 0;
        boolean[] settled = new boolean[distance.length];
        // The heap holds vertex indices and orders them by reading this array, so every lowered
        // entry must be followed by changed or enqueue for the heap to see it.
        DoubleHeapIndirectPriorityQueue queue = new DoubleHeapIndirectPriorityQueue(distance);
        queue.enqueue(src);
        while (!queue.isEmpty()) {
            int v = queue.dequeue();
            // With weights that are not negative, a vertex's distance is final once it is
            // dequeued, so settled vertices are never relaxed again.
            settled[v] = true;
            // Returning here leaves the parents along dst's path final. Vertices still in the
            // queue keep tentative parents that need not lie on that path.
            if (v == dst) {
                return true;
            }
            Topology.edges(topology, v, true, (edge, u) -> {
                // v is settled, so the distance[v] read inside the callback no longer changes
                // while its edges are scanned.
                double d = distance[v] + weight.get(edge);
                // The filter is asked last, only about edges that would improve an unsettled
                // vertex, so it is not called for edges that could not change the result.
                if (!settled[u] && d < distance[u] && Topology.passes(filter, edge, u)) {
                    distance[u] = d;
                    parent.set(u, v);
                    parentEdge.set(u, edge);
                    // A vertex already waiting is repositioned and one seen for the first time is
                    // added, so each vertex is in the heap at most once.
                    if (queue.contains(u)) {
                        queue.changed(u);
                    } else {
                        queue.enqueue(u);
                    }
                }
            });
        }
        // The queue ran empty without settling dst, so no path passing the filter exists; the
        // parent properties then hold only the part that was explored.
        return false;
    }

    /**
     * Searches forward from src and backward from dst at once, each step on the side whose next
     * vertex is closer, until no path through the unsettled vertices can beat the best one met.
     */
    public boolean filteredBidirectionalDijkstra(GmGraphWithProperties graph, String weightProperty, int src,
            int dst, FilterEvaluator filter, String parentProperty, String parentEdgeProperty) {
        GmGraph topology = graph.getGraph();
        GmDoubleProperty weight = (GmDoubleProperty) graph.getMainEdgeTable().getProperty(weightProperty);
        GmNodeProperty<?> parent = parents(graph, parentProperty);
        GmEdgeProperty<?> parentEdge = parentEdges(graph, parentEdgeProperty);
        parent.set(src, src);
        int n = topology.numVertices();
        double[] forward = infinite(n);
        double[] backward = infinite(n);
        forward[src] = 0;
        backward[dst] = 0;
        // backward tree: the next vertex towards dst and the edge to it
        int[] next = new int[n];
        long[] nextEdge = new long[n];
        boolean[] settledForward = new boolean[n];
        boolean[] settledBackward = new boolean[n];
        DoubleHeapIndirectPriorityQueue forwardQueue = new DoubleHeapIndirectPriorityQueue(forward);
        DoubleHeapIndirectPriorityQueue backwardQueue = new DoubleHeapIndirectPriorityQueue(backward);
        forwardQueue.enqueue(src);
        backwardQueue.enqueue(dst);
        // best[0]: length of the best path met, best[1]: the vertex where its two halves meet
        double[] best = {src == dst ? 0 : Double.POSITIVE_INFINITY, src};
        // The search ends when the closest unsettled vertices of the two sides together cannot
        // undercut the best path: with tops 3 and 4 and best 6, 3 + 4 < 6 fails and the loop
        // stops. Two empty queues read as infinity plus infinity, which also ends it.
        while (top(forwardQueue, forward) + top(backwardQueue, backward) < best[0]) {
            // The side with the smaller top moves, and ties go forward. An empty side reads as
            // infinity, so the other side is picked while it still has vertices.
            boolean isForward = top(forwardQueue, forward) <= top(backwardQueue, backward);
            double[] distance = isForward ? forward : backward;
            double[] other = isForward ? backward : forward;
            boolean[] settled = isForward ? settledForward : settledBackward;
            DoubleHeapIndirectPriorityQueue queue = isForward ? forwardQueue : backwardQueue;
            int v = queue.dequeue();
            settled[v] = true;
            Topology.edges(topology, v, isForward, (edge, u) -> {
                double d = distance[v] + weight.get(edge);
                // Going forward, the filter is given u, the vertex the edge reaches. Going
                // backward, it is given v, the vertex the search came from.
                if (!settled[u] && d < distance[u] && Topology.passes(filter, edge, isForward ? u : v)) {
                    distance[u] = d;
                    // Only the forward side writes the output properties; the backward tree stays
                    // in next and nextEdge until the path is known.
                    if (isForward) {
                        parent.set(u, v);
                        parentEdge.set(u, edge);
                    } else {
                        next[u] = v;
                        nextEdge[u] = edge;
                    }
                    if (queue.contains(u)) {
                        queue.changed(u);
                    } else {
                        queue.enqueue(u);
                    }
                    // u is now reached from this side with cost d. If the other side has reached
                    // it too, other[u] is finite and the two halves form a path of length d +
                    // other[u], which is kept if it is shorter than the best met so far.
                    if (d + other[u] < best[0]) {
                        best[0] = d + other[u];
                        best[1] = u;
                    }
                }
            });
        }
        // Infinity here means the two searches never met at any vertex.
        if (best[0] == Double.POSITIVE_INFINITY) {
            return false;
        }
        // the forward parents reach the meeting vertex; the backward tree continues to dst
        for (int v = (int) best[1]; v != dst; v = next[v]) {
            parent.set(next[v], v);
            parentEdge.set(next[v], nextEdge[v]);
        }
        return true;
    }

    private static double top(DoubleHeapIndirectPriorityQueue queue, double[] distance) {
        // Peeks at the smallest distance without removing it; returning infinity for an empty
        // queue keeps the loop test and the side choice defined.
        return queue.isEmpty() ? Double.POSITIVE_INFINITY : distance[queue.first()];
    }

    private static double[] infinite(int n) {
        double[] distance = new double[n];
        Arrays.fill(distance, Double.POSITIVE_INFINITY);
        return distance;
    }

    private static GmNodeProperty<?> parents(GmGraphWithProperties graph, String name) {
        GmVertexTableWithProperties vertices = graph.getMainVertexTable();
        GmNodeProperty<?> parent = (GmNodeProperty<?>) vertices.getProperty(name);
        // Resets the whole main vertex table to -1, so vertices the search does not touch read as
        // off the path.
        parent.fill(-1, 0, vertices.numElements());
        return parent;
    }

    private static GmEdgeProperty<?> parentEdges(GmGraphWithProperties graph, String name) {
        GmVertexTableWithProperties vertices = graph.getMainVertexTable();
        GmEdgeProperty<?> parentEdge = (GmEdgeProperty<?>) vertices.getProperty(name);
        parentEdge.fill(-1L, 0, vertices.numElements());
        return parentEdge;
    }

    private static SmAlgorithmMetaData pathMetaData(String procedure) {
        // Built with the longer constructor instead of metaData; the return type is BOOLEAN to
        // match whether dst was reached, and the trailing collections and flag are passed as
        // given.
        return new SmAlgorithmMetaData(procedure, ReturnType.BOOLEAN, List.of(
            BuiltinAlgorithm.graph(),
            BuiltinAlgorithm.property("weight", GmDoubleProperty.class, EntityType.EDGE, ArgumentKind.INPUT),
            BuiltinAlgorithm.bound("src", int.class, ArgumentType.NODE_ID_IN),
            BuiltinAlgorithm.bound("dst", int.class, ArgumentType.NODE_ID_IN),
            BuiltinAlgorithm.bound("filter", FilterEvaluator.class, ArgumentType.PATH_FINDING_FILTER),
            BuiltinAlgorithm.property("parent", GmNodeProperty.class, EntityType.VERTEX, ArgumentKind.OUTPUT),
            BuiltinAlgorithm.property("parentEdge", GmEdgeProperty.class, EntityType.VERTEX, ArgumentKind.OUTPUT)),
            Collections.emptyList(), Collections.emptySet(), Collections.emptySet(), true);
    }

    public static final class Definition extends BuiltinAlgorithm {
        public Definition() {
            super("pgx_builtin_p1b_single_source_single_destination_filtered_dijkstra", FilteredDijkstra.class,
                pathMetaData("filteredDijkstra"));
        }
    }

    public static final class BidirectionalDefinition extends BuiltinAlgorithm {
        public BidirectionalDefinition() {
            super("pgx_builtin_p2b_single_source_single_destination_filtered_bidirectional_dijkstra",
                FilteredDijkstra.class, pathMetaData("filteredBidirectionalDijkstra"));
        }
    }
}
