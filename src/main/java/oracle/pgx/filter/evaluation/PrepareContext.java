package oracle.pgx.filter.evaluation;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * What preparing a filter expression needs to know about the data it will run on: the properties
 * by name, the labels, the tables and the user-defined functions.
 */
public abstract class PrepareContext {

    private final UdfManager udfManager;
    private final boolean supportExtendedPropertyTypes;

    /**
     * @param supportExtendedPropertyTypes whether properties of date, time and point types may be read;
     *        otherwise only numbers, booleans, strings, vertices and edges
     */
    protected PrepareContext(UdfManager udfManager, boolean supportExtendedPropertyTypes) {
        this.udfManager = udfManager;
        this.supportExtendedPropertyTypes = supportExtendedPropertyTypes;
    }

    public UdfManager getUdfManager() {
        return udfManager;
    }

    public boolean supportsExtendedPropertyTypes() {
        return supportExtendedPropertyTypes;
    }

    public abstract GmEdgeTable getEdgeTable(int edgeTableIndex);

    public abstract GmVertexTable getVertexTable(int vertexTableIndex);

    /**
     * @throws IllegalArgumentException if there is no such property
     */
    public abstract PropertyType getTypeInfo(String propertyName, EntityType entityType);

    /**
     * @throws IllegalArgumentException if there is no such property
     */
    public abstract GmProperty<?> getProperty(String propertyName, EntityType entityType);

    /**
     * Whether the property has a value for every entity; a sparse one reads as null where it has none.
     */
    public abstract boolean isDenseProperty(String propertyName, EntityType entityType);

    public abstract VertexKeyMapping getVertexKeyMapping();

    public abstract boolean isGraphDirected();

    /**
     * The label of each edge, or null if the edges have no labels.
     */
    public abstract GmStringProperty getEdgeLabel();

    /**
     * The labels of each vertex, or null if the vertices have no labels.
     */
    public abstract GmSetProperty<String> getVertexLabels();
}
