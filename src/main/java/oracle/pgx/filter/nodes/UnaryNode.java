/*
 * Negates a filter operand, either logically or arithmetically. prepare checks the prepared
 * operand's type once, which lets evaluate cast the value without testing it again. The result is
 * boolean for logical negation and keeps the operand's type for arithmetic negation.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * Logical negation ({@code !}) or arithmetic negation ({@code -}); null stays null.
 */
public class UnaryNode extends LeafNode {

    private final boolean not;
    private final LeafNode operand;

    /**
     * @param not true for {@code !}, false for {@code -}
     */
    public UnaryNode(boolean not, LeafNode operand, int position) {
        super(position);
        this.not = not;
        this.operand = operand;
    }

    @Override
    public UnaryNode prepare(PrepareContext context) {
        LeafNode prepared = operand.prepare(context);
        ValueType type = prepared.getType();
        // The operand of ! must pass isBooleanOrNull. The operand of - must be numeric, although
        // an operand whose type is null is let through.
        if (not ? !BinaryNode.isBooleanOrNull(type) : type != null && !BinaryNode.isNumeric(type)) {
            throw error("operand of " + (not ? "!" : "-") + " must be " + (not ? "boolean" : "numeric") + ", not " + type);
        }
        // A new node is built around the prepared operand, so the unprepared tree is left as it
        // was.
        return new UnaryNode(not, prepared, getPosition());
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        Object value = operand.evaluate(context);
        if (value == null) {
            return null;
        }
        if (not) {
            return !(Boolean) value;
        }
        // The negation keeps the operand's width: an INTEGER 5 gives the Integer -5, and any type
        // not listed is negated as a double. Negating the smallest int or long wraps back to the
        // same value.
        switch (operand.getType()) {
            case INTEGER:
                return -((Number) value).intValue();
            case LONG:
                return -((Number) value).longValue();
            case FLOAT:
                return -((Number) value).floatValue();
            default:
                return -((Number) value).doubleValue();
        }
    }

    @Override
    public boolean isNeverNull() {
        // Negation never turns a non-null value into null, so the operand alone decides this.
        return operand.isNeverNull();
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.UNARY_OPERATION;
    }

    @Override
    public ValueType getType() {
        return not ? ValueType.BOOLEAN : operand.getType();
    }

    @Override
    public String toString() {
        return (not ? "!" : "-") + operand;
    }
}
