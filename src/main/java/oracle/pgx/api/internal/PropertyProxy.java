package oracle.pgx.api.internal;

import java.net.URI;
import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Read access to the values of a vertex or edge property, keyed by vertex or edge key.
 */
public interface PropertyProxy<T> {

    long size();

    IdType getKeyType();

    PropertyType getPropertyType();

    /**
     * @return the key type of the values of a vertex or edge valued property, null otherwise
     */
    IdType getNodeEdgeValueType();

    int getDimension();

    URI getBaseUri();

    T getValueFor(Object key);

    Iterable<Map.Entry<Object, T>> getValues();

    /**
     * @return the k entries with the largest values, largest first
     */
    Iterable<Map.Entry<Object, T>> getTopKValues(int k);

    /**
     * @return the k entries with the smallest values, smallest first
     */
    Iterable<Map.Entry<Object, T>> getBottomKValues(int k);
}
