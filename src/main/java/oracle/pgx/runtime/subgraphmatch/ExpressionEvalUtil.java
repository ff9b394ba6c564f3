package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.runtime.GmGraph;

/**
 * Evaluates the expression of a result column.
 */
public final class ExpressionEvalUtil {

    private ExpressionEvalUtil() {
    }

    /**
     * The value of the expression in the context, null for a null value.
     *
     * @param idsToKeys whether vertices and edges are given by their keys instead of internal ids
     */
    public static Object evaluateExpression(FilterNode filterNode, EvaluationContext context, boolean idsToKeys) {
        Object value = ((LeafNode) filterNode).evaluate(context);
        if (!idsToKeys || value == null || context.getGraph() == null) {
            return value;
        }
        GmGraph graph = context.getGraph();
        ValueType type = filterNode.getType();
        if (type == ValueType.VERTEX) {
            return graph.vertexIdToKey(((Number) value).intValue());
        }
        if (type == ValueType.EDGE) {
            return graph.edgeId2LongKey(((Number) value).longValue());
        }
        return value;
    }
}
