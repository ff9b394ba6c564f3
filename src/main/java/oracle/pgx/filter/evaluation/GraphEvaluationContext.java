package oracle.pgx.filter.evaluation;

import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;

/**
 * Evaluation context of a graph filter: the current vertex or the current edge, whose source and
 * destination are {@code src} and {@code dst}.
 */
public final class GraphEvaluationContext extends EvaluationContext {

    private final GmGraph graph;
    private int vertex = -1;
    private long edge = -1;

    public GraphEvaluationContext(GmGraph graph) {
        this.graph = graph;
    }

    public void setVertex(int vertex) {
        this.vertex = vertex;
    }

    public void setEdge(long edge) {
        this.edge = edge;
    }

    @Override
    public long getReference(RefType refType, int index) {
        switch (refType) {
            case VERTEX:
                return vertex;
            case EDGE:
                return edge;
            case SRC:
                return edge < 0 ? -1 : graph.nodeIdxSrc(edge);
            case DST:
                return edge < 0 ? -1 : graph.nodeIdx(edge);
            default:
                throw new UnsupportedOperationException("a graph filter has no " + refType + " reference");
        }
    }

    @Override
    public GmGraph getGraph() {
        return graph;
    }
}
