/*
 * Resolves and runs a call of a user-defined function inside a filter expression. prepare looks
 * the function up in the context's UDF manager and checks the argument count. It then checks the
 * type of each prepared argument against the declared one and returns a new node holding the
 * function and an executor created for it. The node from the public constructor has neither, so it
 * must be prepared before evaluate. evaluate computes the arguments in order, widens numbers to
 * the declared types and passes the array to the executor.
 */
package oracle.pgx.filter.nodes;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.udf.Udf;
import oracle.pgx.runtime.udf.UdfExecutor;

/**
 * A call of a user-defined function held by the UDF manager, e.g. {@code my.twice(vertex.age)}.
 * Numeric arguments are widened to the declared argument types; a null argument makes the result
 * null without calling the function.
 */
public class UdfCallNode extends LeafNode {

    private final String namespace;
    private final String functionName;
    private final List<LeafNode> arguments;
    private final Udf udf;
    private final UdfExecutor executor;

    /**
     * @param namespace the namespace, or null when the call names none
     */
    public UdfCallNode(String namespace, String functionName, List<LeafNode> arguments, int position) {
        this(namespace, functionName, arguments, null, null, position);
    }

    private UdfCallNode(String namespace, String functionName, List<LeafNode> arguments, Udf udf,
            UdfExecutor executor, int position) {
        super(position);
        this.namespace = namespace;
        this.functionName = functionName;
        this.arguments = arguments;
        this.udf = udf;
        this.executor = executor;
    }

    @Override
    public UdfCallNode prepare(PrepareContext context) {
        Udf found;
        try {
            // A call without a namespace is looked up under the empty namespace; any
            // RuntimeException from the lookup is reported as an unknown function.
            found = context.getUdfManager().getUdf(namespace == null ? "" : namespace, functionName);
        } catch (RuntimeException e) {
            throw error("unknown function '" + qualifiedName() + "'");
        }
        List<Udf.Argument> declared = found.getArguments();
        // The count is checked before any argument is prepared, so a wrong count is reported even
        // when the arguments are also ill-typed.
        if (declared.size() != arguments.size()) {
            throw error(qualifiedName() + " takes " + declared.size() + " arguments, not " + arguments.size());
        }
        List<LeafNode> prepared = new ArrayList<>(arguments.size());
        for (int i = 0; i < arguments.size(); i++) {
            LeafNode argument = arguments.get(i).prepare(context);
            ValueType given = argument.getType();
            ValueType expected = ValueType.fromPropertyType(declared.get(i).getType());
            // Accepts a numeric argument whose ValueType ordinal is not above the declared one's,
            // so this depends on the order of ValueType's numeric constants.
            boolean widening = BinaryNode.isNumeric(given) && BinaryNode.isNumeric(expected)
                    && given.ordinal() <= expected.ordinal();
            // An argument of unknown type, such as the null literal, passes for any parameter.
            if (given != null && given != expected && !widening) {
                throw argument.error("argument " + (i + 1) + " of " + qualifiedName() + " must be " + expected
                        + ", not " + given);
            }
            prepared.add(argument);
        }
        // The executor is created once here and reused by every evaluate.
        return new UdfCallNode(namespace, functionName, prepared, found, context.getUdfManager().createExecutor(found),
                getPosition());
    }

    @Override
    public Object evaluate(EvaluationContext context) {
        Object[] values = new Object[arguments.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = arguments.get(i).evaluate(context);
            // The first null argument ends evaluation: later arguments are not evaluated and the
            // function is not called.
            if (value == null) {
                return null;
            }
            values[i] = value instanceof Number ? widen((Number) value, udf.getArguments().get(i).getType()) : value;
        }
        return executor.execute(values);
    }

    private static Object widen(Number value, PropertyType type) {
        // E.g. Integer 5 for a DOUBLE parameter becomes 5.0; INTEGER and non-numeric declared
        // types keep the value's own class.
        switch (type) {
            case LONG:
                return value.longValue();
            case FLOAT:
                return value.floatValue();
            case DOUBLE:
                return value.doubleValue();
            default:
                return value;
        }
    }

    private String qualifiedName() {
        return namespace == null ? functionName : namespace + "." + functionName;
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.UDF_CALL;
    }

    @Override
    public ValueType getType() {
        // Null before prepare, while the function is not yet known.
        return udf == null ? null : ValueType.fromPropertyType(udf.getReturnType());
    }

    @Override
    public String toString() {
        // Turns the list brackets into call parentheses, e.g. my.twice(vertex.age).
        return qualifiedName() + arguments.toString().replace('[', '(').replace(']', ')');
    }
}
