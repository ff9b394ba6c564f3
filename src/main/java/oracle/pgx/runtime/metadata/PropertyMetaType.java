package oracle.pgx.runtime.metadata;

import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;

/**
 * A vertex or edge property of the graph argument named by the binding.
 */
public class PropertyMetaType extends MetaType {

    private final EntityType entityType;
    private final String binding;

    /**
     * @param generatedType the property class, e.g. GmIntegerProperty
     * @param entityType VERTEX or EDGE
     * @param binding name of the graph argument the property belongs to
     */
    public PropertyMetaType(Class<?> generatedType, EntityType entityType, String binding) {
        super(generatedType);
        this.entityType = entityType;
        this.binding = binding;
    }

    public String getBinding() {
        return binding;
    }

    @Override
    public ArgumentType getArgumentType(ArgumentKind kind) {
        return entityType == EntityType.EDGE ? ArgumentType.EDGE_PROPERTY : ArgumentType.NODE_PROPERTY;
    }
}
