package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * Evaluates an expression for every element of a path bound in a query solution and yields the
 * list of values. The evaluation context walks the path (see
 * {@link EvaluationContext#evaluatePath}).
 */
public class PathEvaluationNode extends LeafNode {

    private final int pathIndex;
    private final LeafNode filterNode;

    public PathEvaluationNode(int pathIndex, LeafNode filterNode) {
        super(-1);
        this.pathIndex = pathIndex;
        this.filterNode = filterNode;
    }

    /**
     * The expression evaluated for each element of the path.
     */
    public LeafNode getFilterNode() {
        return filterNode;
    }

    @Override
    public PathEvaluationNode prepare(PrepareContext context) {
        return new PathEvaluationNode(pathIndex, filterNode.prepare(context));
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        return context.evaluatePath(pathIndex, filterNode);
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.PATH_ACCESS;
    }

    @Override
    public ValueType getType() {
        return ValueType.LIST;
    }
}
