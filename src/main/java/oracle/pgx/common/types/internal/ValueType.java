package oracle.pgx.common.types.internal;

import oracle.pgx.common.types.PropertyType;

/**
 * Type of a value in an expression (filter or PGQL): the property types plus LIST.
 */
public enum ValueType {
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    STRING,
    VERTEX,
    EDGE,
    LOCAL_DATE,
    TIME,
    TIMESTAMP,
    TIME_WITH_TIMEZONE,
    TIMESTAMP_WITH_TIMEZONE,
    POINT2D,
    RO_STRING_SET,
    LIST;

    /**
     * DATE properties are read as LOCAL_DATE values.
     */
    public static ValueType fromPropertyType(PropertyType type) {
        return type == PropertyType.DATE ? LOCAL_DATE : valueOf(type.name());
    }

    /**
     * @throws UnsupportedOperationException for LIST, which no property can hold
     */
    public static PropertyType getPropertyType(ValueType type) {
        if (type == LIST) {
            throw new UnsupportedOperationException("no property type for " + type);
        }
        return PropertyType.valueOf(type.name());
    }
}
