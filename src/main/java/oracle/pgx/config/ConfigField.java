package oracle.pgx.config;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * A field of a map-backed configuration: its JSON key (the lower-case constant name), the type of its value and its
 * default. A default given as a {@link Supplier} is created anew for every use, so nested configurations are never
 * shared between two configurations.
 */
public interface ConfigField {

    /** The type of a field's value and its default, as the field enum's constant gives them. */
    record Spec(Class<?> type, Object defaultVal) {
    }

    Spec spec();

    default Class<?> getType() {
        return spec().type();
    }

    default Object getDefaultVal() {
        Object defaultVal = spec().defaultVal();
        return defaultVal instanceof Supplier ? ((Supplier<?>) defaultVal).get() : defaultVal;
    }

    default String toKey() {
        return ((Enum<?>) this).name().toLowerCase(Locale.ROOT);
    }
}
