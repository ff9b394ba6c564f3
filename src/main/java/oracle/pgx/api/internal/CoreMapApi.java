/*
 * Session-scoped map operations: create a map typed by key and value property types, with or
 * without a graph, set and remove entries, copy the top k entries into a collection, and get a
 * proxy or destroy the map.
 */
package oracle.pgx.api.internal;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.Self;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.types.PropertyType;

/** Core operations on maps. */
public interface CoreMapApi {

    /**
     * The graph-bound overload yields only a Self reference, while the one below yields full
     * MapInfo.
     */
    PgxFuture<Self> createMap(String sessionId, String graphName, PropertyType keyType, PropertyType valType,
            String mapName);

    PgxFuture<MapInfo> createMap(String sessionId, PropertyType keyType, PropertyType valType, String mapName);

    PgxFuture<Void> extractTopKFromMap(String sessionId, String mapName, String collectionName, int k);

    PgxFuture<Boolean> removeMapEntry(String sessionId, String mapName, Object key);

    PgxFuture<Object> setMapEntry(String sessionId, String mapName, Object key, Object value);

    PgxFuture<Void> destroyMap(String sessionId, String mapName, boolean ignoreNotFound);

    <K, V> PgxFuture<MapProxy<K, V>> getMapProxy(String sessionId, String mapName);
}
