package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.property.GmProperty;

/**
 * A property known only by name, as parsed. {@link #resolve} looks it up in a prepare context.
 */
public class UntypedPropertyNode extends PropertyNode {

    public UntypedPropertyNode(String name, int position) {
        super(name, null, null, null, position);
    }

    /**
     * A property node whose type and values are already known.
     */
    public static PropertyNode createTypedPropertyNode(ValueType type, String name, GmProperty<?> property,
            EntityType entityType) {
        return new PropertyNode(name, type, property, entityType, -1);
    }

    /**
     * Looks the property up among the properties of the given entity type; an unknown property or
     * one of a type filters cannot read is refused with the position of its name.
     */
    public PropertyNode resolve(PrepareContext context, EntityType entityType) {
        PropertyType propertyType;
        GmProperty<?> property;
        try {
            propertyType = context.getTypeInfo(getName(), entityType);
            property = context.getProperty(getName(), entityType);
        } catch (IllegalArgumentException e) {
            throw error("unknown " + entityType.name().toLowerCase() + " property '" + getName() + "'");
        }
        if (!isReadable(propertyType, context.supportsExtendedPropertyTypes())) {
            throw error("property '" + getName() + "' of type " + propertyType + " cannot be used in a filter");
        }
        return new PropertyNode(getName(), ValueType.fromPropertyType(propertyType), property, entityType, getPosition());
    }

    private static boolean isReadable(PropertyType type, boolean extendedTypes) {
        switch (type) {
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BOOLEAN:
            case STRING:
            case VERTEX:
            case EDGE:
                return true;
            case DATE:
            case LOCAL_DATE:
            case TIME:
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
            case POINT2D:
                return extendedTypes;
            default:
                return false;
        }
    }
}
