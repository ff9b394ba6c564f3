/*
 * Client-facing proxy over a runtime GmMap whose keys and values may be vertices or edges. For
 * vertex and edge types the map stores internal numeric ids, so keyConv turns keys into ids before
 * lookup. keyConv and valConv turn ids back into external keys on the way out, and other types
 * pass through unchanged. The map is held through a weak reference. Every public data method
 * starts with validateAndGet, which checks the session and that the map has not been garbage
 * collected.
 */
package oracle.pgx.engine.instance;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.Entry;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.map.GmMap;

public class MapProxyImpl<K, V> extends AbstractProxy implements MapProxy<K, V> {

    private final String mapName;
    /**
     * Weak so that the proxy does not keep the map in memory on its own.
     */
    private final WeakReference<GmMap<K, V>> mapRef;
    private final KeyConverter keyConv;
    private final KeyConverter valConv;
    private final PropertyType keyType;
    private final IdType keyNodeEdgeValueType;
    private final PropertyType valueType;
    private final IdType valueNodeEdgeValueType;
    private final URI baseUri;

    /**
     * Constructor.
     *
     * @param session
     *        the session
     * @param map
     *        the map
     * @param keyConv
     *        key converter, if applicable
     * @param valConv
     *        value converter, if applicable
     * @param keyType
     *        key type
     * @param keyNodeEdgeValueType
     *        the node/edge value type of the key
     * @param valueType
     *        value type
     * @param valueNodeEdgeValueType
     *        the node/edge value type of the value
     * @param mapName
     *        the name of the map
     */
    public MapProxyImpl(
            Session session,
            GmMap<K, V> map,
            KeyConverter keyConv,
            KeyConverter valConv,
            PropertyType keyType,
            IdType keyNodeEdgeValueType,
            PropertyType valueType,
            IdType valueNodeEdgeValueType,
            String mapName
    ) {
        super(session);

        // A converter must be present exactly when the type is a node or edge type, because the
        // convert methods decide whether to translate only by whether the converter is null. The
        // id value type is also required for those types.
        if (keyType.isNodeOrEdge()) {
            if (keyConv == null) {
                throw new IllegalArgumentException("if NODE or EDGE, key converter must be set");
            }
            if (keyNodeEdgeValueType == null) {
                throw new IllegalArgumentException("if NODE or EDGE, keyNodeEdgeValueType must be set");
            }
        } else {
            if (keyConv != null) {
                throw new IllegalArgumentException("if *not* NODE or EDGE, key converter must not be set");
            }
        }

        if (valueType.isNodeOrEdge()) {
            if (valConv == null) {
                throw new IllegalArgumentException("if NODE or EDGE, value converter must be set");
            }
            if (valueNodeEdgeValueType == null) {
                throw new IllegalArgumentException("if NODE or EDGE, valueNodeEdgeValueType must be set");
            }
        } else {
            if (valConv != null) {
                throw new IllegalArgumentException("if *not* NODE or EDGE, value converter must not be set");
            }
        }

        this.keyType = keyType;
        this.valueType = valueType;
        this.keyNodeEdgeValueType = keyNodeEdgeValueType;
        this.valueNodeEdgeValueType = valueNodeEdgeValueType;
        this.mapName = mapName;
        this.mapRef = new WeakReference<GmMap<K, V>>(map);
        this.keyConv = keyConv;
        this.valConv = valConv;
        // Read from the session once, at construction.
        this.baseUri = session.getBaseUri();
    }

    @Override
    public int size() throws ProxyException {
        GmMap<K, V> map = validateAndGet();
        return map.size();
    }

    @Override
    public V get(K key) throws ProxyException {
        GmMap<K, V> map = validateAndGet();
        K id = convertKey2Id(key);
        // Returns null for an absent key; when valConv is set, a stored id is turned back into a
        // vertex or edge key before it is returned.
        if (map.hasKey(id)) {
            return convertVal2Key(map.get(id));
        } else {
            return null;
        }
    }

    @Override
    public boolean containsKey(K key) throws ProxyException {
        GmMap<K, V> map = validateAndGet();
        return map.hasKey(convertKey2Id(key));
    }

    @Override
    public Iterable<K> keys() throws ProxyException {
        GmMap<K, V> map = validateAndGet();
        Iterable<K> keySet = map.keySet();
        // Without a key converter the map's own key set is returned directly.
        if (keyConv == null) {
            return keySet;
        }

        return new Iterable<K>() {

            @Override
            public Iterator<K> iterator() {
                return new Iterator<K>() {

                    // Iterates the key set captured when keys() was called; the session and the
                    // map are not checked again while iterating.
                    private final Iterator it = keySet.iterator();

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public K next() {
                        // Each stored id is turned into an external key as it is read.
                        return convertKey2Key((K) it.next());
                    }

                    @Override
                    public void remove() {
                        // Removal is passed on to the underlying key set iterator.
                        it.remove();
                    }
                };
            }
        };
    }

    @Override
    public Iterable<Map.Entry<K, V>> entries() throws ProxyException {
        GmMap<K, V> map = validateAndGet();
        Iterable<Map.Entry<K, V>> entrySet = map.entrySet();
        // When only one converter is set, convert2Key leaves the other side unchanged, so one
        // wrapper covers key-only, value-only and both.
        if (keyConv == null && valConv == null) {
            return entrySet;
        }

        return new Iterable<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new Iterator<Map.Entry<K, V>>() {
                    private final Iterator it = entrySet.iterator();

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        Map.Entry<K, V> entry = (Map.Entry<K, V>) it.next();
                        K key = convertKey2Key(entry.getKey());
                        V val = convertVal2Key(entry.getValue());
                        // A new entry object holds the converted key and value.
                        return new Entry<>(key, val);
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }
        };
    }

    /**
     * Turns an external key into the internal id the map is keyed by; the id is returned as type K
     * through an unchecked cast.
     */
    private K convertKey2Id(K key) {
        if (keyConv != null) {
            return (K) keyConv.key2id(key);
        } else {
            return key;
        }
    }

    private K convertKey2Key(K key) {
        return convert2Key(keyConv, key);
    }

    private V convertVal2Key(V val) {
        return convert2Key(valConv, val);
    }

    /**
     * Stored ids may be any Number and are widened to long before conversion; for example, an
     * Integer 5 becomes 5L and is passed to id2key.
     */
    private <T> T convert2Key(KeyConverter conv, T t) {
        if (conv != null) {
            long id = ((Number) t).longValue();
            return (T) conv.id2key(id);
        } else {
            return t;
        }
    }

    /**
     * Synchronized; reads the weak reference once and passes the result, which is null if the map
     * was collected, to validateNotGarbageCollected.
     */
    private synchronized GmMap<K, V> validateAndGet() {
        validateSession();
        GmMap<K, V> map = mapRef.get();
        validateNotGarbageCollected(map);
        return map;
    }

    @Override
    public PropertyType getKeyType() {
        return keyType;
    }

    @Override
    public IdType getKeyNodeEdgeValueType() {
        return keyNodeEdgeValueType;
    }

    @Override
    public PropertyType getValueType() {
        return valueType;
    }

    @Override
    public IdType getValueNodeEdgeValueType() {
        return valueNodeEdgeValueType;
    }

    @Override
    public URI getBaseUri() {
        return baseUri;
    }

    @Override
    public String getMapName() {
        return mapName;
    }

}
