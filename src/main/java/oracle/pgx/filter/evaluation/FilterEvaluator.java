package oracle.pgx.filter.evaluation;

import oracle.pgx.api.filter.FilterType;

/**
 * A prepared filter used as a predicate on the vertices (vertex filter) or the edges (edge filter)
 * of a graph, e.g. by filtered algorithms. A null result rejects the element.
 */
public interface FilterEvaluator {

    FilterType getType();

    boolean evaluateVertex(int vertex);

    boolean evaluateEdge(long edge);
}
