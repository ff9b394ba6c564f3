/*
 * Session-scoped operations on the vertex and edge properties of a named graph: create, clone,
 * fill, set per key, expand a vector into scalars, combine scalars back, and rename. Further calls
 * read single values or labels, give proxies, publish, and destroy. Each property is addressed by
 * graph name, property name and an EntityType that selects the vertex or edge side.
 */
package oracle.pgx.api.internal;

import java.util.List;
import java.util.Map;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/** Core operations on vertex and edge properties and labels. */
public interface CoreGraphPropertyApi {

    /**
     * The default methods pass dimension 0 and hardName false, which per their comments lets a
     * null name be generated. BuiltinAlgorithms passes hardName true with a fixed name, and for a
     * vector passes walkLength * walksPerVertex as dimension, so walkLength 10 and walksPerVertex
     * 5 give 50.
     */
    PgxFuture<Property> createProperty(String sessionId, String graphName, EntityType entityType, PropertyType type,
            int dimension, String propertyName, boolean hardName);

    /** Creates a scalar vertex property; a null name gets a generated one. */
    default PgxFuture<Property> createNodeProperty(String sessionId, String graphName, PropertyType type, String name) {
        return createProperty(sessionId, graphName, EntityType.VERTEX, type, 0, name, false);
    }

    /** Creates a scalar edge property; a null name gets a generated one. */
    default PgxFuture<Property> createEdgeProperty(String sessionId, String graphName, PropertyType type, String name) {
        return createProperty(sessionId, graphName, EntityType.EDGE, type, 0, name, false);
    }

    PgxFuture<Property> cloneProperty(String sessionId, String graphName, String propertyName, EntityType entityType,
            String name);

    <V> PgxFuture<Void> fillProperty(String sessionId, String graphName, String propertyName, V value,
            EntityType entityType);

    /**
     * Yields one property per vector component, named from namePrefix. combine below goes the
     * other way, from a list of properties to one.
     */
    PgxFuture<List<Property>> expand(String sessionId, String graphName, String propertyName, EntityType entityType,
            String namePrefix);

    PgxFuture<Property> combine(String sessionId, String graphName, EntityType type, List<String> propertyNames,
            String name);

    <V> PgxFuture<Void> setProperty(String sessionId, String graphName, String propertyName, EntityType entityType,
            Map<Object, V> values, V defaultValue);

    PgxFuture<Void> renameProperty(String sessionId, String graphName, String propertyName, EntityType entityType,
            String newName);

    /**
     * Labels are read per entity key: the labels of one vertex, or the single label of one edge.
     */
    PgxFuture<VertexLabels> getVertexLabels(String sessionId, String graphName, Object key);

    PgxFuture<EdgeLabel> getEdgeLabel(String sessionId, String graphName, Object key);

    /** The value type is chosen by the caller: the engine yields it as Object, the core as PropertyValue. */
    <T> PgxFuture<T> getPropertyValue(String sessionId, String graphName, String propertyName, EntityType entityType,
            Object key);

    PgxFuture<Void> destroyProperty(String sessionId, String graphName, String propertyName, EntityType entityType,
            boolean ignoreNotFound);

    <T> PgxFuture<PropertyProxy<T>> getPropertyProxy(String sessionId, String graphName, String propertyName,
            EntityType entityType, boolean labelFlag);

    PgxFuture<Void> publishProperty(String sessionId, String graphName, String propertyName, EntityType entityType);

    PgxFuture<Boolean> isPropertyPublished(String sessionId, String graphName, String propertyName,
            EntityType entityType);
}
