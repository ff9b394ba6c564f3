/*
 * Immutable, generically typed snapshot of a named scalar's value, with its property type, value
 * key type, vector flag and base URI.
 */
package oracle.pgx.api.internal;

import java.net.URI;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * The current value of a scalar.
 */
public class ScalarValue<V> {

    private final String name;
    private final PropertyType type;
    private final IdType valueKeyType;
    /**
     * V is not checked against type; because getScalarValue lets the caller choose V, a mismatch
     * appears only as a ClassCastException where the value is used.
     */
    private final V value;
    private final boolean vector;
    private final URI baseUri;

    public ScalarValue(String name, PropertyType type, IdType valueKeyType, V value, boolean vector, URI baseUri) {
        this.name = name;
        this.type = type;
        this.valueKeyType = valueKeyType;
        this.value = value;
        this.vector = vector;
        this.baseUri = baseUri;
    }

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    public IdType getValueKeyType() {
        return valueKeyType;
    }

    public V getValue() {
        return value;
    }

    public boolean isVector() {
        return vector;
    }

    public URI getBaseUri() {
        return baseUri;
    }
}
