/*
 * Supplies filter expression evaluation with one vertex table, one edge table, the vertex key
 * mapping, the labels and name-indexed vertex and edge properties. The constructor indexes the
 * given property lists by name. It logs a warning for each property whose type filter expressions
 * cannot use, but still stores that property. Name lookups go through getPropertyWithNameAndType
 * and end in IllegalArgumentException when the name is unknown.
 */
package oracle.pgx.engine.instance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JavaPrepareContext extends PrepareContext {

    private static final Logger LOG = LoggerFactory.getLogger(JavaPrepareContext.class);

    private final GmVertexTable mainVertexTable;
    private final GmEdgeTable mainEdgeTable;
    /**
     * Maps property name to property; if two properties in the input list share a name, the later
     * one replaces the earlier one.
     */
    private final Map<String, CachedProperty> vertexProps;
    private final Map<String, CachedProperty> edgeProps;
    private final GmSetProperty<String> vertexLabels;
    private final GmStringProperty edgeLabel;
    private final VertexKeyMapping keyMapping;
    private final boolean directed;

    JavaPrepareContext(GmVertexTable mainVertexTable,
                       GmEdgeTable mainEdgeTable,
                       VertexKeyMapping keyMapping,
                       List<CachedProperty> vertexProps,
                       List<CachedProperty> edgeProps,
                       GmSetProperty<String> vertexLabels,
                       GmStringProperty edgeLabel,
                       boolean directed,
                       UdfManager udfManager,
                       boolean supportExtendedPropertyTypes) {
        super(udfManager, supportExtendedPropertyTypes);
        this.mainVertexTable = mainVertexTable;
        this.mainEdgeTable = mainEdgeTable;
        this.keyMapping = keyMapping;
        this.vertexLabels = vertexLabels;
        this.edgeLabel = edgeLabel;
        this.vertexProps = new HashMap<>(vertexProps.size());
        this.directed = directed;

        for (CachedProperty prop : vertexProps) {
            // The warning does not drop the property: it is still added to the map below, so
            // lookups by its name succeed.
            if (!supports(prop.getType())) {
                LOG.warn("properties of type {} are not supported in filter expressions. Vertex property {} will not"
                        + " be available in filter expression", prop.getType(), prop.getName());
            }
            // Checked only when assertions are enabled; otherwise an unloaded property is stored,
            // and getProperty would return its null instance.
            assert prop.isLoaded();
            this.vertexProps.put(prop.getName(), prop);
        }
        this.edgeProps = new HashMap<>(edgeProps.size());
        for (CachedProperty prop : edgeProps) {
            if (!supports(prop.getType())) {
                LOG.warn("properties of type {} are not supported in filter expressions. Edge property {} will not be"
                        + " available in filter expression", prop.getType(), prop.getName());
            }
            assert prop.isLoaded();
            this.edgeProps.put(prop.getName(), prop);
        }
    }

    /**
     * Lists the property types that filter expressions can use; any other PropertyType value
     * returns false and only triggers the constructor's warning.
     */
    public static boolean supports(PropertyType type) {
        switch (type) {
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case STRING:
            case BOOLEAN:
            case VERTEX:
            case EDGE:
            case DATE:
            case LOCAL_DATE:
            case TIME:
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The index is ignored; every index maps to the single main edge table.
     */
    @Override
    public GmEdgeTable getEdgeTable(int edgeTableIndex) {
        return mainEdgeTable;
    }

    /**
     * Likewise returns the main vertex table for any index.
     */
    @Override
    public GmVertexTable getVertexTable(int vertexTableIndex) {
        return mainVertexTable;
    }

    /**
     * Only VERTEX and EDGE have property maps, and any other entity type is rejected with its name
     * as the message. An unknown name returns null, which both callers turn into a
     * property-not-found error.
     */
    private CachedProperty getPropertyWithNameAndType(String propertyName, EntityType entityType) {
        switch (entityType) {
            case VERTEX:
                return vertexProps.get(propertyName);
            case EDGE:
                return edgeProps.get(propertyName);
            default:
                throw new IllegalArgumentException(entityType.toString());
        }
    }

    @Override
    public PropertyType getTypeInfo(String propertyName, EntityType entityType) {
        CachedProperty prop = getPropertyWithNameAndType(propertyName, entityType);
        if (prop == null) {
            throw new IllegalArgumentException(ErrorMessages.getPropertyNotFoundMessage(entityType, propertyName, ""));
        }
        return prop.getType();
    }

    @Override
    public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
        CachedProperty prop = getPropertyWithNameAndType(propertyName, entityType);
        if (prop == null) {
            throw new IllegalArgumentException(ErrorMessages.getPropertyNotFoundMessage(entityType, propertyName, ""));
        }
        return prop.get();
    }

    /**
     * Every property is reported as dense, whatever its name or entity type, without any map
     * lookup.
     */
    @Override
    public boolean isDenseProperty(String propertyName, EntityType entityType) {
        return true;
    }

    @Override
    public VertexKeyMapping getVertexKeyMapping() {
        return keyMapping;
    }

    @Override
    public boolean isGraphDirected() {
        return directed;
    }

    @Override
    public GmStringProperty getEdgeLabel() {
        return edgeLabel;
    }

    @Override
    public GmSetProperty<String> getVertexLabels() {
        return vertexLabels;
    }

}
