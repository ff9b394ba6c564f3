package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.property.GmProperty;

/**
 * A property resolved by name: its value type and the property that holds the values. It is read
 * through a {@link PropertyAccess}.
 */
public class PropertyNode extends FilterNode {

    private final String name;
    private final ValueType type;
    private final GmProperty<?> property;
    private final EntityType entityType;

    protected PropertyNode(String name, ValueType type, GmProperty<?> property, EntityType entityType, int position) {
        super(position);
        this.name = name;
        this.type = type;
        this.property = property;
        this.entityType = entityType;
    }

    public String getName() {
        return name;
    }

    public GmProperty<?> getProperty() {
        return property;
    }

    /**
     * Whether the property belongs to vertices, edges or rows; null when not known.
     */
    public EntityType getEntityType() {
        return entityType;
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.PROPERTY;
    }

    @Override
    public ValueType getType() {
        return type;
    }

    @Override
    public PropertyNode prepare(PrepareContext context) {
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
