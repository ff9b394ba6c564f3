package oracle.pgx.runtime.metadata;

import oracle.pgx.common.types.ArgumentType;

/**
 * Type of an analysis argument: the Java type of the parameter of the analysis method, and the
 * argument type a client passes for it.
 */
public abstract class MetaType {

    private final Class<?> generatedType;

    protected MetaType(Class<?> generatedType) {
        this.generatedType = generatedType;
    }

    /**
     * @return the Java type of the analysis method parameter
     */
    public Class<?> getGeneratedType() {
        return generatedType;
    }

    public abstract ArgumentType getArgumentType(ArgumentKind kind);
}
