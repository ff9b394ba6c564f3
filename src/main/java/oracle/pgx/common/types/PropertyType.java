package oracle.pgx.common.types;

import java.awt.geom.Point2D;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Type of a property, scalar, map key/value or collection element. Vertex and edge values are given
 * by their keys, whose class depends on the graph's {@link IdType}.
 */
public enum PropertyType implements Type {
    INTEGER(Integer.class, 4, 0),
    LONG(Long.class, 8, 0L),
    FLOAT(Float.class, 4, 0f),
    DOUBLE(Double.class, 8, 0d),
    BOOLEAN(Boolean.class, 1, false),
    STRING(String.class, 8, null),
    VERTEX(Object.class, 4, null),
    EDGE(Long.class, 8, null),
    DATE(Date.class, 8, null),
    LOCAL_DATE(LocalDate.class, 4, null),
    TIME(LocalTime.class, 4, null),
    TIMESTAMP(LocalDateTime.class, 8, null),
    TIME_WITH_TIMEZONE(OffsetTime.class, 8, null),
    TIMESTAMP_WITH_TIMEZONE(OffsetDateTime.class, 12, null),
    POINT2D(Point2D.Double.class, 16, null),
    RO_STRING_SET(Set.class, 8, null);

    private final Class<?> typeClass;
    private final int sizeInBytes;
    private final Object defaultValue;

    PropertyType(Class<?> typeClass, int sizeInBytes, Object defaultValue) {
        this.typeClass = typeClass;
        this.sizeInBytes = sizeInBytes;
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<?> getTypeClass() {
        return typeClass;
    }

    /**
     * @return bytes one value takes in memory (strings and sets: one reference)
     */
    public int getSizeInBytes() {
        return sizeInBytes;
    }

    /**
     * @return the value a new property holds; null for non-numeric types
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isNodeOrEdge() {
        return this == VERTEX || this == EDGE;
    }

    /**
     * @return VERTEX or EDGE for those two types, else empty
     */
    public Optional<EntityType> toEntityType() {
        switch (this) {
            case VERTEX:
                return Optional.of(EntityType.VERTEX);
            case EDGE:
                return Optional.of(EntityType.EDGE);
            default:
                return Optional.empty();
        }
    }

    /**
     * @return the lower-case name used in configs and JSON, e.g. "local_date"
     */
    public String toKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads a type from its key or name, case-insensitively.
     */
    public static PropertyType fromKey(String key) {
        return valueOf(key.toUpperCase(Locale.ROOT));
    }
}
