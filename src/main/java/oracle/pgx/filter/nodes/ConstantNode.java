/*
 * Holds a fixed value and its type; evaluate returns that value unchanged.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * A literal value; a null value has no type.
 */
public class ConstantNode extends LeafNode {

    private final Object value;
    private final ValueType type;

    public ConstantNode(Object value, ValueType type, int position) {
        super(position);
        this.value = value;
        this.type = type;
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        return value;
    }

    @Override
    public boolean isNeverNull() {
        // Decided by the value itself, so only a null literal reports that it may be null.
        return value != null;
    }

    @Override
    public ConstantNode prepare(PrepareContext context) {
        // There is nothing to resolve, so one instance serves both prepared and unprepared trees.
        return this;
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.CONSTANT;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Only STRING values are quoted; everything else, null included, prints through
        // String.valueOf.
        return type == ValueType.STRING ? "'" + value + "'" : String.valueOf(value);
    }
}
