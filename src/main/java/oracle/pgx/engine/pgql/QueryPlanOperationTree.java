/*
 * Converts a query plan tree into a tree of API Operation objects once, at construction, and
 * exposes only the root. Each plan node becomes an operation carrying its operator type, pattern
 * info, cost and cardinality.
 */
package oracle.pgx.engine.pgql;

import oracle.pgx.api.Operation;
import oracle.pgx.api.internal.OperationImpl;
import oracle.pgx.common.types.OperationType;
import oracle.pgx.runtime.queryplan.QueryPlan;

public class QueryPlanOperationTree {

    private Operation root;

    QueryPlanOperationTree(QueryPlan queryPlan) {
        root = buildOperationTree(queryPlan);
    }

    public Operation getRoot() {
        return root;
    }

    /**
     * Matches the operator type to an OperationType constant by name through valueOf, which throws
     * IllegalArgumentException if no constant has that name.
     */
    private OperationImpl buildOperation(QueryPlan queryPlan) {
        return new OperationImpl(OperationType.valueOf(queryPlan.getOperatorType().toString()), queryPlan.patternInfo(), queryPlan.getCost(),
                queryPlan.getCardinality());
    }

    /**
     * Recurses depth-first. A non-leaf plan adds its left child's operation before its right one
     * and skips null children, so an operation can end with zero, one or two children. Any other
     * plan becomes an operation with no children.
     */
    private OperationImpl buildOperationTree(QueryPlan queryPlan) {
        if (queryPlan instanceof QueryPlan.NonLeafPlan) {
            final QueryPlan.NonLeafPlan nonLeafPlan = (QueryPlan.NonLeafPlan) queryPlan;
            final OperationImpl nonLeafOperation = buildOperation(nonLeafPlan);
            if (nonLeafPlan.getLeftChild() != null) {
                final OperationImpl leftChild = buildOperationTree(nonLeafPlan.getLeftChild());
                nonLeafOperation.addChild(leftChild);
            }
            if (nonLeafPlan.getRightChild() != null) {
                final OperationImpl rightChild = buildOperationTree((nonLeafPlan.getRightChild()));
                nonLeafOperation.addChild(rightChild);
            }
            return nonLeafOperation;
        }
        return buildOperation(queryPlan);
    }
}
