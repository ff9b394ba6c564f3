package oracle.pgx.algorithms.builtin;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.runtime.GmGraph;

/**
 * Edge traversal shared by the path-finding algorithms.
 */
final class Topology {

    interface EdgeVisitor {
        void visit(long edge, int neighbor);
    }

    private Topology() {
    }

    /**
     * Visits the edges leaving v (forward) or entering it (backward) with the vertex at their other
     * end; on an undirected graph both, whichever way is asked.
     */
    static void edges(GmGraph graph, int v, boolean forward, EdgeVisitor visitor) {
        if (forward || !graph.isDirected()) {
            for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
                visitor.visit(e, graph.nodeIdx(e));
            }
        }
        if (!forward || !graph.isDirected()) {
            graph.makeReverseEdges();
            for (long r = graph.rBegin(v); r < graph.rBegin(v + 1); r++) {
                visitor.visit(graph.e_rev2idx(r), graph.rNodeIdx(r));
            }
        }
    }

    /**
     * Whether a path may take the edge into the vertex it enters: an edge filter is asked about
     * the edge, a vertex filter about the vertex.
     */
    static boolean passes(FilterEvaluator filter, long edge, int entered) {
        return filter.getType() == FilterType.EDGE ? filter.evaluateEdge(edge) : filter.evaluateVertex(entered);
    }
}
