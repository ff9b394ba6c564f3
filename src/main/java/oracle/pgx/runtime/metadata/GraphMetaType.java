package oracle.pgx.runtime.metadata;

import oracle.pgx.common.types.ArgumentType;

/**
 * A value that belongs to the graph argument named by the binding: a vertex or edge id (in or
 * out) or a filter.
 */
public class GraphMetaType extends MetaType {

    private final ArgumentType argumentType;
    private final String binding;

    /**
     * @param generatedType the Java type of the parameter, e.g. int for a vertex id read
     * @param argumentType e.g. NODE_ID_IN, EDGE_ID_OUT or a filter type
     * @param binding name of the graph argument
     */
    public GraphMetaType(Class<?> generatedType, ArgumentType argumentType, String binding) {
        super(generatedType);
        this.argumentType = argumentType;
        this.binding = binding;
    }

    public String getBinding() {
        return binding;
    }

    @Override
    public ArgumentType getArgumentType(ArgumentKind kind) {
        return argumentType;
    }
}
