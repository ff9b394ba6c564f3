/*
 * A Map.Entry that cannot change after construction, because setValue always throws
 * UnsupportedOperationException. equals and hashCode follow the Map.Entry contract, so it compares
 * equal to entries of the standard maps.
 */
package oracle.pgx.common;

import java.util.Map;
import java.util.Objects;

/**
 * Immutable key/value pair implementing {@link Map.Entry}.
 */
public class Entry<K, V> implements Map.Entry<K, V> {

    private final K key;
    private final V value;

    public Entry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o) {
        // Accepts any Map.Entry, not only this class, so equality holds both ways with java.util
        // entries; a null argument fails instanceof and gives false.
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
        return Objects.equals(key, e.getKey()) && Objects.equals(value, e.getValue());
    }

    @Override
    public int hashCode() {
        // same contract as java.util.Map.Entry
        return Objects.hashCode(key) ^ Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints like the standard map entries, e.g. a=1.
        return key + "=" + value;
    }
}
