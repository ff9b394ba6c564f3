/*
 * Type-checks and evaluates an expression with two operands. prepare first prepares both children,
 * then checks their types by operator group (logical, comparison, arithmetic) and returns a new
 * node that carries the result type. The node built by the public constructor has a null type and
 * is only meant to be prepared. evaluate dispatches on the same groups: logical operators stop
 * early, and the others return null as soon as an operand is null before they compare or compute.
 * Arithmetic is steered by the stored result type, so evaluate relies on the node having been
 * prepared.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;

/**
 * A binary operator. {@code &&} and {@code ||} follow three-valued logic (null is unknown); the
 * other operators yield null when an operand is null. Arithmetic is done in the wider of the two
 * numeric operand types, as in Java.
 */
public class BinaryNode extends LeafNode {

    public enum Operator {
        OR("||"), AND("&&"), EQ("="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="),
        ADD("+"), SUB("-"), MUL("*"), DIV("/"), MOD("%");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        boolean isLogical() {
            return this == OR || this == AND;
        }

        /**
         * Relies on EQ through GE being declared next to each other; inserting an operator among
         * them or reordering them would change which operators count as comparisons.
         */
        boolean isComparison() {
            return ordinal() >= EQ.ordinal() && ordinal() <= GE.ordinal();
        }
    }

    private final Operator operator;
    private final LeafNode left;
    private final LeafNode right;
    private final ValueType type;

    public BinaryNode(Operator operator, LeafNode left, LeafNode right, int position) {
        this(operator, left, right, null, position);
    }

    /**
     * Only prepare passes a non-null type.
     */
    private BinaryNode(Operator operator, LeafNode left, LeafNode right, ValueType type, int position) {
        super(position);
        this.operator = operator;
        this.left = left;
        this.right = right;
        this.type = type;
    }

    @Override
    public BinaryNode prepare(PrepareContext context) {
        LeafNode l = left.prepare(context);
        LeafNode r = right.prepare(context);
        ValueType lt = l.getType();
        ValueType rt = r.getType();
        ValueType resultType;
        if (operator.isLogical()) {
            // An operand of unknown type, such as the null literal, is accepted, so null || true
            // type-checks.
            if (!isBooleanOrNull(lt) || !isBooleanOrNull(rt)) {
                throw error("operands of " + operator.symbol + " must be boolean, not " + lt + " and " + rt);
            }
            resultType = ValueType.BOOLEAN;
        } else if (operator.isComparison()) {
            // Numbers of different kinds compare with each other, so INTEGER < DOUBLE passes; any
            // other pair must share one type, unless one side's type is unknown.
            boolean comparable = lt == null || rt == null || lt == rt || (isNumeric(lt) && isNumeric(rt));
            // String sets only support = and !=; ordering them with <, <=, > or >= is refused.
            if (!comparable || (lt == ValueType.RO_STRING_SET && operator != Operator.EQ && operator != Operator.NE)) {
                throw error("cannot compare " + lt + " with " + rt + " using " + operator.symbol);
            }
            resultType = ValueType.BOOLEAN;
        } else {
            if ((lt != null && !isNumeric(lt)) || (rt != null && !isNumeric(rt))) {
                throw error("operands of " + operator.symbol + " must be numeric, not " + lt + " and " + rt);
            }
            // Picks the wider type by rank: INTEGER with DOUBLE gives DOUBLE, LONG with an unknown
            // type gives LONG, and two unknown types give null.
            resultType = lt == null ? rt : rt == null ? lt : numericRank(lt) >= numericRank(rt) ? lt : rt;
        }
        return new BinaryNode(operator, l, r, resultType, getPosition());
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        if (operator.isLogical()) {
            // stop is the value that decides the result on its own: false for AND, true for OR.
            Boolean stop = operator == Operator.AND ? Boolean.FALSE : Boolean.TRUE;
            Object a = left.evaluate(context);
            if (stop.equals(a)) {
                return stop;
            }
            // Reached when a is not stop, including when a is null, because a null left side does
            // not decide the result.
            Object b = right.evaluate(context);
            if (stop.equals(b)) {
                return stop;
            }
            // Neither side is stop, so if either is null the result is unknown (null && true gives
            // null); otherwise both equal !stop (true && true gives true).
            return a == null || b == null ? null : !stop;
        }
        Object a = left.evaluate(context);
        if (a == null) {
            return null;
        }
        Object b = right.evaluate(context);
        if (b == null) {
            return null;
        }
        if (operator.isComparison()) {
            return compare(a, b);
        }
        // prepare has checked that both operand types are numeric, so these casts hold.
        return arithmetic((Number) a, (Number) b);
    }

    private Boolean compare(Object a, Object b) {
        if (operator == Operator.EQ || operator == Operator.NE) {
            // Numbers compare by value, so Integer 3 equals Long 3, which Integer.equals would
            // reject; other values use equals.
            boolean equal = (a instanceof Number && b instanceof Number) ? compareValues(a, b) == 0 : a.equals(b);
            return equal == (operator == Operator.EQ);
        }
        int c = compareValues(a, b);
        switch (operator) {
            case LT:
                return c < 0;
            case LE:
                return c <= 0;
            case GT:
                return c > 0;
            // The default covers GE, because EQ and NE returned above.
            default:
                return c >= 0;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // A floating operand on either side makes both compare as double through
            // Double.compare, where NaN equals NaN and -0.0 is less than 0.0; otherwise both
            // compare as long.
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        // Assumes a is Comparable with b; prepare only lets through operands of the same type or
        // of unknown type.
        return ((Comparable) a).compareTo(b);
    }

    private Object arithmetic(Number a, Number b) {
        // type is the result type set by prepare and the operands may be narrower, e.g. an Integer
        // and a Long under LONG, so both are read as long.
        if (type == ValueType.INTEGER || type == ValueType.LONG) {
            long x = a.longValue();
            long y = b.longValue();
            long r = switch (operator) {
                case ADD -> x + y;
                case SUB -> x - y;
                case MUL -> x * y;
                // Long division truncates toward zero, and a zero divisor throws
                // ArithmeticException.
                case DIV -> x / y;
                default -> x % y;
            };
            // computing an int operation in long and narrowing gives Java's int result
            return type == ValueType.INTEGER ? (Object) (int) r : (Object) r;
        }
        // FLOAT, DOUBLE and any other type take this path; a floating division by zero gives
        // infinity or NaN instead of throwing.
        double x = a.doubleValue();
        double y = b.doubleValue();
        double r = switch (operator) {
            case ADD -> x + y;
            case SUB -> x - y;
            case MUL -> x * y;
            case DIV -> x / y;
            default -> x % y;
        };
        // FLOAT results are narrowed back to float so the class of the value matches the node's
        // type.
        return type == ValueType.FLOAT ? (Object) (float) r : (Object) r;
    }

    static boolean isBooleanOrNull(ValueType type) {
        return type == null || type == ValueType.BOOLEAN;
    }

    static boolean isNumeric(ValueType type) {
        return numericRank(type) >= 0;
    }

    /**
     * The ranks follow Java's widening order INTEGER < LONG < FLOAT < DOUBLE; -1 marks null and
     * non-numeric types.
     */
    private static int numericRank(ValueType type) {
        if (type == null) {
            return -1;
        }
        switch (type) {
            case INTEGER:
                return 0;
            case LONG:
                return 1;
            case FLOAT:
                return 2;
            case DOUBLE:
                return 3;
            default:
                return -1;
        }
    }

    @Override
    public boolean isNeverNull() {
        // Holds only when both sides hold; a result such as true || null is also non-null, but
        // that case is not tracked.
        return left.isNeverNull() && right.isNeverNull();
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.BINARY_OPERATION;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "(" + left + " " + operator.symbol + " " + right + ")";
    }
}
