/*
 * Keeps one value per constant of the field enum in an EnumMap. A JSON object is first turned by
 * parse and convert into a map of the keys it names, and the map constructor then fills every
 * other field with its default. Nested configurations are built by reflection through a
 * constructor taking a JsonNode, which each nested config class must declare. Subclass getters
 * read values through get, and equality and hashing depend only on the concrete class and the
 * value map.
 */
package oracle.pgx.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the configurations kept as a map from their field enum to values. A JSON object is read key by key: an
 * unknown key or a value of the wrong type is refused with an {@link IllegalArgumentException}, and every key not
 * given takes the default of its field.
 *
 * @param <F> the field enum
 */
public abstract class AbstractConfig<F extends Enum<F> & ConfigField> {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Kept so getValuesWithoutDefaults can build an EnumMap over the same key type.
     */
    private final Class<F> fieldType;
    private final Map<F, Object> values;

    /**
     * Copies the given entries into a new EnumMap, so later changes to the given map are not seen
     * here.
     */
    protected AbstractConfig(Class<F> fieldType, Map<F, ?> given) {
        this.fieldType = fieldType;
        values = new EnumMap<>(fieldType);
        for (F field : fieldType.getEnumConstants()) {
            // A key present with a null value keeps null rather than the default; a Supplier
            // default gives this config its own new instance.
            values.put(field, given.containsKey(field) ? given.get(field) : field.getDefaultVal());
        }
    }

    protected AbstractConfig(Class<F> fieldType, JsonNode json) {
        this(fieldType, parse(fieldType, json));
    }

    private static <F extends Enum<F> & ConfigField> Map<F, Object> parse(Class<F> fieldType, JsonNode json) {
        if (!json.isObject()) {
            throw new IllegalArgumentException("expected a JSON object but got " + json);
        }
        Map<F, Object> parsed = new EnumMap<>(fieldType);
        // Each key is matched against the lower-case names of all constants, so "max_threads"
        // finds MAX_THREADS and "MAX_THREADS" is unknown.
        json.fields().forEachRemaining(entry -> {
            F field = null;
            for (F f : fieldType.getEnumConstants()) {
                if (f.toKey().equals(entry.getKey())) {
                    field = f;
                }
            }
            if (field == null) {
                throw new IllegalArgumentException("unknown config key " + entry.getKey());
            }
            parsed.put(field, convert(field.toKey(), field.getType(), entry.getValue()));
        });
        return parsed;
    }

    /**
     * Converts a JSON value to the field type; array types stand for lists of their component type.
     */
    private static Object convert(String key, Class<?> type, JsonNode node) {
        // A JSON null is stored as null, so it replaces the field default instead of falling back
        // to it.
        if (node.isNull()) {
            return null;
        }
        Object value = null;
        // Only integral numbers within range are accepted: 7 passes, while 7.0 and 3000000000 are
        // refused.
        if (type == Integer.class && node.isIntegralNumber() && node.canConvertToInt()) {
            value = node.intValue();
        } else if (type == Long.class && node.isIntegralNumber() && node.canConvertToLong()) {
            value = node.longValue();
        } else if (type == Double.class && node.isNumber()) {
            value = node.doubleValue();
        } else if (type == Boolean.class && node.isBoolean()) {
            value = node.booleanValue();
        } else if (type == String.class && node.isTextual()) {
            value = node.textValue();
        } else if (type.isEnum() && node.isTextual()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(node.textValue())) {
                    value = constant;
                }
            }
        } else if (type.isArray() && node.isArray()) {
            List<Object> list = new ArrayList<>();
            node.forEach(element -> list.add(convert(key, type.getComponentType(), element)));
            value = Collections.unmodifiableList(list);
        } else if (AbstractConfig.class.isAssignableFrom(type) && node.isObject()) {
            value = newNestedConfig(type, node);
        }
        // A null here means that no branch matched or that no enum constant matched.
        if (value == null) {
            throw new IllegalArgumentException("invalid value " + node + " for config key " + key + " of type "
                    + type.getSimpleName());
        }
        return value;
    }

    /**
     * getDeclaredConstructor also finds package-private constructors like the JsonNode ones of the
     * config classes in this package.
     */
    private static Object newNestedConfig(Class<?> type, JsonNode node) {
        try {
            return type.getDeclaredConstructor(JsonNode.class).newInstance(node);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause unwrapped lets an IllegalArgumentException from a nested key
            // reach the caller as it was thrown.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The type is inferred at the call site, so a stored value of another type fails there with a
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected <T> T get(F field) {
        return (T) values.get(field);
    }

    /**
     * @return the live values of this configuration, defaults included; changes are seen by the getters
     */
    public Map<F, Object> getValues() {
        return values;
    }

    /**
     * @return the values that differ from their field defaults
     */
    public Map<F, Object> getValuesWithoutDefaults() {
        Map<F, Object> result = new EnumMap<>(fieldType);
        values.forEach((field, value) -> {
            // getDefaultVal makes a new instance for a Supplier default, but an unchanged nested
            // config still equals it because equals compares class and values.
            if (!Objects.equals(value, field.getDefaultVal())) {
                result.put(field, value);
            }
        });
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // An exact class check, so configs of two different subclasses are never equal even when
        // their maps match.
        return o != null && o.getClass() == getClass() && values.equals(((AbstractConfig<?>) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
