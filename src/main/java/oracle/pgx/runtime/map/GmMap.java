package oracle.pgx.runtime.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.Measurable;

/**
 * Map of a session or an analysis. Reading an absent key gives the default value of the value
 * type. For top-k extraction, {@link #getMaxKey()} gives the key of the largest value and
 * {@link #removeMax()} removes that entry; the order by value is computed once and kept until the
 * map is changed through {@link #put} or {@link #remove}.
 *
 * @param <K> key type; vertices and edges are held by their internal ids
 * @param <V> value type, comparable for top-k
 */
public class GmMap<K, V> implements Measurable {

    private final Map<K, V> map = new ConcurrentHashMap<>();
    private final V defaultValue;
    private final long bytesPerEntry;

    private List<K> keysByValueDesc;
    private int maxPos;

    public GmMap(V defaultValue, long bytesPerEntry) {
        this.defaultValue = defaultValue;
        this.bytesPerEntry = bytesPerEntry;
    }

    public int size() {
        return map.size();
    }

    public boolean hasKey(Object key) {
        return map.containsKey(key);
    }

    /**
     * @return the value of the key, or the default value if the key is absent
     */
    public V get(Object key) {
        V value = map.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * @return the previous value, or null if the key was new
     */
    public synchronized V put(K key, V value) {
        keysByValueDesc = null;
        return map.put(key, value);
    }

    public synchronized V remove(Object key) {
        keysByValueDesc = null;
        return map.remove(key);
    }

    public synchronized void clear() {
        keysByValueDesc = null;
        map.clear();
    }

    /**
     * Live view; removing through its iterator removes from the map.
     */
    public Set<K> keySet() {
        return map.keySet();
    }

    /**
     * Live view; removing through its iterator removes from the map.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    /**
     * @return the key with the largest value
     * @throws IndexOutOfBoundsException if the map is empty
     */
    @SuppressWarnings("unchecked")
    public synchronized K getMaxKey() {
        if (keysByValueDesc == null) {
            keysByValueDesc = new ArrayList<>(map.keySet());
            keysByValueDesc.sort((a, b) -> ((Comparable<Object>) map.get(b)).compareTo(map.get(a)));
            maxPos = 0;
        }
        // keys removed through the key or entry views are skipped
        while (!map.containsKey(keysByValueDesc.get(maxPos))) {
            maxPos++;
        }
        return keysByValueDesc.get(maxPos);
    }

    /**
     * Removes the entry of {@link #getMaxKey()}.
     */
    public synchronized void removeMax() {
        map.remove(getMaxKey());
        maxPos++;
    }

    @Override
    public long getSizeInBytes() {
        return map.size() * bytesPerEntry;
    }
}
