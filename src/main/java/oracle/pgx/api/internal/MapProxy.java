package oracle.pgx.api.internal;

import java.net.URI;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Read access to a map held by the engine; vertex and edge keys and values are given as their keys.
 */
public interface MapProxy<K, V> {

    int size() throws ProxyException;

    V get(K key) throws ProxyException;

    boolean containsKey(K key) throws ProxyException;

    Iterable<K> keys() throws ProxyException;

    Iterable<Map.Entry<K, V>> entries() throws ProxyException;

    PropertyType getKeyType();

    IdType getKeyNodeEdgeValueType();

    PropertyType getValueType();

    IdType getValueNodeEdgeValueType();

    URI getBaseUri();

    String getMapName();
}
