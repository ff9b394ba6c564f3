package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import oracle.pgx.common.types.PropertyType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A vertex or edge property: name, type, the value of elements that have none, and the dimension of vector
 * properties (0 for scalars).
 */
public final class GraphPropertyConfig {

    String name;
    PropertyType type;
    @JsonProperty("default")
    Object defaultValue;
    int dimension;

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    public Object getDefault() {
        return defaultValue;
    }

    public int getDimension() {
        return dimension;
    }

    @Override
    public boolean equals(Object o) {
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
