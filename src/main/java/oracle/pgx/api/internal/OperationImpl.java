/*
 * One node of a query plan tree: type, pattern text and cost and cardinality estimates are fixed
 * at construction, while child operations are attached afterwards through addChild, so a caller
 * builds the tree by creating each operation and adding it to its parent.
 */
package oracle.pgx.api.internal;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.api.Operation;
import oracle.pgx.common.types.OperationType;

/**
 * One operation of a query plan with its estimates and child operations.
 */
public class OperationImpl implements Operation {

    private final OperationType operationType;
    private final String patternInfo;
    private final double costEstimate;
    private final double cardinalityEstimate;
    /**
     * Keeps children in the order added; ArrayList accepts duplicates and null.
     */
    private final List<Operation> children = new ArrayList<>();

    public OperationImpl(OperationType operationType, String patternInfo, double costEstimate,
            double cardinalityEstimate) {
        this.operationType = operationType;
        this.patternInfo = patternInfo;
        this.costEstimate = costEstimate;
        this.cardinalityEstimate = cardinalityEstimate;
    }

    public void addChild(Operation child) {
        children.add(child);
    }

    @Override
    public OperationType getOperationType() {
        return operationType;
    }

    @Override
    public String getPatternInfo() {
        return patternInfo;
    }

    @Override
    public double getCostEstimate() {
        return costEstimate;
    }

    @Override
    public double getCardinalityEstimate() {
        return cardinalityEstimate;
    }

    /**
     * Returns the backing list, so later additions show through.
     */
    @Override
    public List<Operation> getChildren() {
        return children;
    }
}
