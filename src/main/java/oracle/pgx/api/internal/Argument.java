package oracle.pgx.api.internal;

import java.util.Arrays;

import oracle.pgx.common.types.ArgumentType;

/**
 * One argument of an analysis call. Graphs, properties, collections, maps and scalars are passed by name,
 * plain values by value.
 */
public class Argument {

    private final ArgumentType type;
    private Object value;

    public Argument(ArgumentType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static Argument createIntInArg(int value) {
        return new Argument(ArgumentType.INT_IN, value);
    }

    /**
     * @return the names of the graphs among the given arguments, in argument order; none for null arguments
     */
    public static String[] getGraphs(Argument[] args) {
        if (args == null) {
            return new String[0];
        }
        return Arrays.stream(args).filter(arg -> arg.getType() == ArgumentType.GRAPH).map(Argument::getName)
                .toArray(String[]::new);
    }

    public ArgumentType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return the name of the graph, property, collection, map or scalar this argument refers to
     */
    public String getName() {
        return (String) value;
    }
}
