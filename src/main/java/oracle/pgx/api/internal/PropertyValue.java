/*
 * Immutable snapshot of the value one property holds for one vertex or edge key, with the
 * property's type, a vector flag, the graph and property names and a base URI.
 */
package oracle.pgx.api.internal;

import java.net.URI;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * The value a property holds for one vertex or edge.
 */
public class PropertyValue {

    private final Object value;
    private final Object key;
    private final IdType valueKeyType;
    private final PropertyType type;
    private final String graphName;
    private final String propertyName;
    /**
     * Set independently of type and value; nothing here checks that they agree.
     */
    private final boolean vector;
    private final URI baseUri;

    /**
     * value comes before key and both are Object, so swapped arguments compile without complaint.
     */
    public PropertyValue(Object value, Object key, IdType valueKeyType, PropertyType type, String graphName, String propertyName, boolean vector, URI baseUri) {
        this.value = value;
        this.key = key;
        this.valueKeyType = valueKeyType;
        this.type = type;
        this.graphName = graphName;
        this.propertyName = propertyName;
        this.vector = vector;
        this.baseUri = baseUri;
    }

    public Object getValue() {
        return value;
    }

    public Object getKey() {
        return key;
    }

    public IdType getValueKeyType() {
        return valueKeyType;
    }

    public PropertyType getType() {
        return type;
    }

    public String getGraphName() {
        return graphName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public boolean isVector() {
        return vector;
    }

    public URI getBaseUri() {
        return baseUri;
    }
}
