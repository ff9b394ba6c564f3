package oracle.pgx.loaders.text;

import java.awt.geom.Point2D;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringJoiner;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.config.GraphPropertyConfig;

/**
 * One column of a table file: a key, the vertex labels, the edge label or a property. Its header
 * field is "name:type" ("name:type[dimension]" for vectors), or just the name for label columns.
 * Values are written as text (dates and times in ISO-8601, DATE as an instant); the elements of
 * vectors, label sets and string sets and the two coordinates of points are separated by ';'.
 * Values of VERTEX and EDGE columns are kept as text, for the caller to resolve.
 */
public final class Column {

    static final String LIST_SEPARATOR = ";";

    private final String name;
    private final PropertyType type;
    private final int dimension;
    private final boolean typedHeader;
    private final boolean required;
    /** Value of an empty field; null leaves the property's initial value. */
    private final Object missing;

    private Column(String name, PropertyType type, int dimension, boolean typedHeader, boolean required,
            Object defaultValue) {
        this.name = name;
        this.type = type;
        this.dimension = dimension;
        this.typedHeader = typedHeader;
        this.required = required;
        if (defaultValue != null) {
            this.missing = parse(String.valueOf(defaultValue));
        } else {
            // numbers 0, booleans false, other types none
            this.missing = dimension == 0 ? type.getDefaultValue() : null;
        }
    }

    /** A key column: vertex keys, or the source or destination keys of edges. */
    public static Column key(String name, IdType type) {
        return new Column(name, PropertyType.valueOf(type.name()), 0, true, true, null);
    }

    public static Column vertexLabels() {
        return new Column("labels", PropertyType.RO_STRING_SET, 0, false, false, null);
    }

    public static Column edgeLabel() {
        return new Column("label", PropertyType.STRING, 0, false, false, null);
    }

    public static Column property(GraphPropertyConfig config) {
        return new Column(config.getName(), config.getType(), config.getDimension(), true, false, config.getDefault());
    }

    /** The column a typed header field names. */
    public static Column fromHeader(String field) {
        int colon = field.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("header field '" + field + "' has no type");
        }
        String type = field.substring(colon + 1);
        int dimension = 0;
        int bracket = type.indexOf('[');
        if (bracket >= 0 && type.endsWith("]")) {
            dimension = Integer.parseInt(type.substring(bracket + 1, type.length() - 1));
            type = type.substring(0, bracket);
        }
        return new Column(field.substring(0, colon), PropertyType.fromKey(type), dimension, true, false, null);
    }

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    public int getDimension() {
        return dimension;
    }

    public String header() {
        if (!typedHeader) {
            return name;
        }
        return name + ":" + type.toKey() + (dimension > 0 ? "[" + dimension + "]" : "");
    }

    /** Parses a field; null, an empty field without quotes, gives the value of missing fields. */
    public Object parse(String field) {
        if (field == null) {
            if (required) {
                throw new IllegalArgumentException("missing value");
            }
            return missing;
        }
        if (dimension > 0) {
            String[] parts = field.split(LIST_SEPARATOR, -1);
            if (parts.length != dimension) {
                throw new IllegalArgumentException("expected " + dimension + " values");
            }
            Object[] values = new Object[dimension];
            for (int k = 0; k < dimension; k++) {
                values[k] = parseScalar(parts[k].trim());
            }
            return new ArrayVect(values);
        }
        return parseScalar(field);
    }

    private Object parseScalar(String s) {
        switch (type) {
            case INTEGER:
                return Integer.valueOf(s.trim());
            case LONG:
                return Long.valueOf(s.trim());
            case FLOAT:
                return Float.valueOf(s.trim());
            case DOUBLE:
                return Double.valueOf(s.trim());
            case BOOLEAN:
                if (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false")) {
                    return Boolean.valueOf(s.trim());
                }
                throw new IllegalArgumentException("not a boolean");
            case STRING:
                return s;
            case VERTEX:
            case EDGE:
                return s.trim();
            case DATE:
                return Date.from(Instant.parse(s.trim()));
            case LOCAL_DATE:
                return LocalDate.parse(s.trim());
            case TIME:
                return LocalTime.parse(s.trim());
            case TIMESTAMP:
                return LocalDateTime.parse(s.trim());
            case TIME_WITH_TIMEZONE:
                return OffsetTime.parse(s.trim());
            case TIMESTAMP_WITH_TIMEZONE:
                return OffsetDateTime.parse(s.trim());
            case POINT2D:
                String[] xy = s.split(LIST_SEPARATOR, -1);
                if (xy.length != 2) {
                    throw new IllegalArgumentException("expected two coordinates");
                }
                return new Point2D.Double(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
            case RO_STRING_SET:
                return s.isEmpty() ? Collections.emptySet()
                        : Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(s.split(LIST_SEPARATOR, -1))));
            default:
                throw new IllegalArgumentException("unsupported type " + type);
        }
    }

    /** The text of a value; null for null, which is written as an empty field. */
    @SuppressWarnings("unchecked")
    public String format(Object value) {
        if (value == null) {
            return null;
        }
        if (dimension > 0) {
            StringJoiner joiner = new StringJoiner(LIST_SEPARATOR);
            for (Object element : ((Vect<?>) value).toArray()) {
                joiner.add(String.valueOf(element));
            }
            return joiner.toString();
        }
        switch (type) {
            case DATE:
                return ((Date) value).toInstant().toString();
            case POINT2D:
                return ((Point2D) value).getX() + LIST_SEPARATOR + ((Point2D) value).getY();
            case RO_STRING_SET:
                // an empty set is a missing value, which gives the empty set
                return ((Set<String>) value).isEmpty() ? null : String.join(LIST_SEPARATOR, (Set<String>) value);
            default:
                return value.toString();
        }
    }

    /** The value handed to vector properties, which copy its elements. */
    private static final class ArrayVect implements Vect<Object> {

        private final Object[] values;

        ArrayVect(Object[] values) {
            this.values = values;
        }

        @Override
        public int getDimension() {
            return values.length;
        }

        @Override
        public Object[] toArray() {
            return values.clone();
        }
    }
}
