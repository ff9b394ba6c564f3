/*
 * Expression tree of a parsed query, with one final nested class per node kind, each holding its
 * children or values in final fields along with its offset in the query text. Visitors walk the
 * tree through accept, which every kind routes to the visit overload for its own class. The base
 * visitor descends from Unary and Binary into their operands. The toString methods print each node
 * back as query syntax and nest the text of their child expressions, so printing a root prints the
 * whole expression.
 */
package oracle.pgql.lang.ir;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * An expression of a query: the kinds are the nested classes. {@link #getPosition()} is the offset
 * of the expression in the query text.
 */
public abstract class QueryExpression {

    /**
     * Set once by the constructor and never changed; no range is checked, so any int is stored as
     * given.
     */
    private final int position;

    protected QueryExpression(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Each kind overrides this with visitor.visit(this). Inside the subclass, this has the
     * subclass's static type, so the matching overload is picked at compile time. The visitor has
     * no overload for the base type, so the call cannot be written once here.
     */
    public abstract void accept(AbstractQueryExpressionVisitor visitor);

    /** Operators of {@link Unary} and {@link Binary} expressions, with their query syntax. */
    public enum Operator {
        /**
         * NOT carries a trailing space so that Unary prints NOT x, while MINUS prints -x with
         * none. SUB and MINUS share the symbol "-", so the printed text alone does not tell
         * subtraction from negation; only the constant does.
         */
        OR("OR"), AND("AND"), NOT("NOT "), EQ("="), NE("<>"), LT("<"), LE("<="), GT(">"), GE(">="),
        ADD("+"), SUB("-"), MUL("*"), DIV("/"), MOD("%"), MINUS("-");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    /** Functions over a vertex or an edge. */
    public enum Function {
        ID, LABEL, LABELS, HAS_LABEL, IN_DEGREE, OUT_DEGREE
    }

    /** A vertex or an edge of the pattern. */
    public static final class VarRef extends QueryExpression {
        private final QueryVariable variable;

        public VarRef(QueryVariable variable, int position) {
            super(position);
            this.variable = variable;
        }

        public QueryVariable getVariable() {
            return variable;
        }

        @Override
        public void accept(AbstractQueryExpressionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            return variable.getName();
        }
    }

    /** A property of a vertex or an edge, {@code v.name}. */
    public static final class PropertyAccess extends QueryExpression {
        private final QueryVariable variable;
        private final String propertyName;

        public PropertyAccess(QueryVariable variable, String propertyName, int position) {
            super(position);
            this.variable = variable;
            this.propertyName = propertyName;
        }

        public QueryVariable getVariable() {
            return variable;
        }

        public String getPropertyName() {
            return propertyName;
        }

        @Override
        public void accept(AbstractQueryExpressionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            // As with VarRef, the name is used even for an anonymous variable, and the property
            // name is printed unquoted, as in v.name.
            return variable.getName() + "." + propertyName;
        }
    }

    /** A literal: Integer, Long, Double, String, Boolean, LocalDate, LocalTime, LocalDateTime or null. */
    public static final class Constant extends QueryExpression {
        private final Object value;

        public Constant(Object value, int position) {
            super(position);
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public void accept(AbstractQueryExpressionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            // Only strings are quoted, with each inner single quote doubled: the value it's prints
            // as 'it''s'. Every other value, dates and times included, goes through
            // String.valueOf, so a null constant prints null and a Boolean prints true or false.
            return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : String.valueOf(value);
        }
    }

    /** A {@code ?} of a prepared statement; indexes count from 1 in text order. */
    public static final class BindVariable extends QueryExpression {
        private final int index;

        public BindVariable(int index, int position) {
            super(position);
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public void accept(AbstractQueryExpressionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            // Prints only the placeholder and not the index; the index follows from the order of
            // the placeholders in the text.
            return "?";
        }
    }

    /** {@code NOT exp} or {@code -exp}. */
    public static final class Unary extends QueryExpression {
        private final Operator operator;
        private final QueryExpression exp;

        public Unary(Operator operator, QueryExpression exp, int position) {
            super(position);
            this.operator = operator;
            this.exp = exp;
        }

        public Operator getOperator() {
            return operator;
        }

        public QueryExpression getExp() {
            return exp;
        }

        @Override
        public void accept(AbstractQueryExpressionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            // The empty string turns the operator into a string so that + concatenates; without
            // it, Operator + QueryExpression does not compile. No parentheses are added here, so
            // NOT over a Binary prints as NOT (a AND b) because the Binary brings its own.
            return operator + "" + exp;
        }
    }

    /** A binary operation. */
    public static final class Binary extends QueryExpression {
        private final Operator operator;
        private final QueryExpression left;
        private final QueryExpression right;

        public Binary(Operator operator, QueryExpression left, QueryExpression right, int position) {
            super(position);
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        public Operator getOperator() {
            return operator;
        }

        public QueryExpression getLeft() {
            return left;
        }

        public QueryExpression getRight() {
            return right;
        }

        @Override
        public void accept(AbstractQueryExpressionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            // Every binary node is wrapped in parentheses, so grouping survives printing without
            // any precedence rules: Binary(ADD, a, Binary(MUL, b, c)) prints (a + (b * c)).
            return "(" + left + " " + operator + " " + right + ")";
        }
    }

    /** A function of a vertex or an edge, e.g. {@code id(v)} or {@code has_label(v, 'Person')}. */
    public static final class FunctionCall extends QueryExpression {
        private final Function function;
        private final QueryVariable variable;
        private final String label;

        /**
         * @param label the label asked for by {@code has_label}, null otherwise
         */
        public FunctionCall(Function function, QueryVariable variable, String label, int position) {
            super(position);
            this.function = function;
            this.variable = variable;
            this.label = label;
        }

        public Function getFunction() {
            return function;
        }

        public QueryVariable getVariable() {
            return variable;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public void accept(AbstractQueryExpressionVisitor visitor) {
            visitor.visit(this);
        }

        @Override
        public String toString() {
            // Prints the lower-cased enum name, so HAS_LABEL gives has_label(v, 'Person') and ID
            // gives id(v). The label part appears only when the label is non-null.
            return function.name().toLowerCase() + "(" + variable.getName() + (label == null ? "" : ", '" + label + "'") + ")";
        }
    }
}
