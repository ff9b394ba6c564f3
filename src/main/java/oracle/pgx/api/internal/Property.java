/*
 * Immutable description of one property: its name, whether it belongs to vertices or edges, value
 * type, dimension and writability, plus graph name and base URI.
 */
package oracle.pgx.api.internal;

import java.net.URI;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * A vertex or edge property of a graph.
 */
public class Property {

    /**
     * Also the key that EntityTable and Graph store it under; when two tables hold a property of
     * the same name, Graph's merged map keeps the one from the table added last.
     */
    private final String name;
    private final EntityType entityType;
    private final PropertyType type;
    private final int dimension;
    private final boolean writable;
    private final String graphName;
    private final URI baseUri;

    public Property(String name, EntityType entityType, PropertyType type, int dimension, boolean writable, String graphName, URI baseUri) {
        this.name = name;
        this.entityType = entityType;
        this.type = type;
        this.dimension = dimension;
        this.writable = writable;
        this.graphName = graphName;
        this.baseUri = baseUri;
    }

    public String getName() {
        return name;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public PropertyType getType() {
        return type;
    }

    public int getDimension() {
        return dimension;
    }

    public boolean isWritable() {
        return writable;
    }

    public String getGraphName() {
        return graphName;
    }

    public URI getBaseUri() {
        return baseUri;
    }
}
