/*
 * Serves a graph property to clients as key/value pairs, read from a GmProperty that the proxy
 * holds only weakly. Every public read first checks the session and that the property is still
 * reachable, then locks the property, re-checks that it has not been deallocated, reads by dense
 * integer id and unlocks. Ids become keys through keyConv, and for vertex- or edge-valued
 * properties the stored numeric ids also become keys through valueConv. Top and bottom k values
 * are found in one pass with a bounded heap of HeapEntry objects ordered by value.
 */
package oracle.pgx.engine.instance;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import oracle.pgx.api.PgxVect;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.Entry;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.property.GmProperty;

import org.apache.commons.lang3.ObjectUtils;

public class PropertyProxyImpl<T> extends AbstractProxy implements PropertyProxy<T> {

    /**
     * Maps dense ids 0..size-1 to client keys (id2key) and back (key2LongId).
     */
    private final KeyConverter keyConv;
    /**
     * Non-null exactly when valueType is NODE or EDGE, as the constructor enforces; it turns
     * stored ids into vertex or edge keys.
     */
    private final KeyConverter valueConv;

    /**
     * Weak, so the proxy does not keep the property alive; validateAndGetValues fails once it has
     * been collected.
     */
    private final WeakReference<GmProperty<T>> valuesRef;

    private final IdType keyType;
    private final PropertyType valueType;
    private final IdType nodeEdgeValueType;
    private final int dimension;
    private final Comparator<T> comp;
    private final URI baseUri;

    /**
     * Heap element pairing a key with its value; its natural order follows the value, so a default
     * PriorityQueue keeps the smallest value at its head.
     */
    private static final class HeapEntry<T> extends Entry<Object, T> implements Comparable<HeapEntry<T>> {

        HeapEntry(final Object key, final T val) {
            super(key, val);
            // Null values skip the check and are allowed; any other value must be Comparable or
            // construction throws IllegalStateException.
            if (val != null) {
                if (!Comparable.class.isAssignableFrom(val.getClass())) {
                    // This exception is thrown when the user tries to get top/bottom k property values on a property of a
                    // type which is not scalar (i.e. not numeric/boolean) or string
                    throw new IllegalStateException(ErrorMessages.getMessage("INVALID_COMPARISON",
                        getValue().getClass().getName()));
                }
            }
        }

        @Override
        public int compareTo(final HeapEntry<T> other) {
            // Nulls compare lower than any non-null value, for example null < 3 < 7.
            return ObjectUtils.compare((Comparable)getValue(), (Comparable)other.getValue());
        }

        @Override
        public String toString() {
            return getKey().toString() + "=" + getValue().toString();
        }
    }

    /**
     * Each iterator() call starts a fresh pass at id 0. The view holds the property strongly, so
     * the property stays reachable while the view is referenced.
     */
    private static final class PropertyProxyIterable<T> implements Iterable<Map.Entry<Object, T>> {
        private final GmProperty<T> values;
        private final KeyConverter keyConv;
        private final KeyConverter valueConv;

        PropertyProxyIterable(final GmProperty<T> values, final KeyConverter keyConv, final KeyConverter valueConv) {
            assert values != null;
            this.values = values;
            this.keyConv = keyConv;
            this.valueConv = valueConv;
        }


        @Override
        public Iterator<Map.Entry<Object, T>> iterator() {
            return new PropertyProxyIterator<>(values, keyConv, valueConv);
        }
    }


    private static final class PropertyProxyIterator<T> implements Iterator<Map.Entry<Object, T>> {
        private final GmProperty<T> values;
        private final KeyConverter keyConv;
        private final KeyConverter valueConv;
        private int index;

        PropertyProxyIterator(final GmProperty<T> values, final KeyConverter keyConv, final KeyConverter valueConv) {
            assert values != null;
            validateNotDeallocated(values);
            this.values = values;
            this.keyConv = keyConv;
            this.valueConv = valueConv;
            index = 0;
        }

        @Override
        public boolean hasNext() {
            return index < values.size();
        }

        @Override
        public Entry<Object, T> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            int id = index++;
            // The lock covers one element only, so the deallocation check is repeated each time it
            // is taken.
            values.lock();
            try {
                validateNotDeallocated(values);
                T val = getVal(values.GET(id));
                final Object key = keyConv.id2key(id);
                // Vertex- or edge-valued properties store numeric ids; these are converted to
                // client keys.
                if (valueConv != null) {
                    val = (T)valueConv.id2key(((Number)val).longValue());
                }
                return new Entry<>(key, val);
            } finally {
                values.unlock();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Rejects a mismatched converter setup: NODE or EDGE value types need valueConv and
     * nodeEdgeValueType, and all other types must have no valueConv. keyConv, keyType, valueType
     * and values are checked only by assertions.
     */
    public PropertyProxyImpl(
        Session session,
        final GmProperty<T> values,
        final KeyConverter keyConv,
        final KeyConverter valueConv,
        final IdType keyType,
        final PropertyType valueType,
        final IdType nodeEdgeValueType,
        final int dimension,
        final URI baseUri) {
        super(session);
        assert keyConv != null;
        assert keyType != null;
        assert valueType != null;
        assert values != null;
        this.keyConv = keyConv;
        if (valueType.isNodeOrEdge()) {
            if (valueConv == null) {
                throw new IllegalArgumentException("if NODE or EDGE, value converter must be set");
            }
            if (nodeEdgeValueType == null) {
                throw new IllegalArgumentException("if NODE or EDGE, nodeEdgeValueType must be set");
            }
        } else {
            if (valueConv != null) {
                throw new IllegalArgumentException("if *not* NODE or EDGE, value converter must not be set");
            }
        }
        this.valueConv = valueConv;
        this.keyType = keyType;
        this.valueType = valueType;
        this.nodeEdgeValueType = nodeEdgeValueType;
        this.dimension = dimension;
        valuesRef = new WeakReference<>(values);
        this.baseUri = baseUri;
        this.comp = (e1, e2) -> ObjectUtils.compare((Comparable)e1, (Comparable)e2);
    }


    @Override
    public long size() {
        GmProperty<T> values = validateAndGetValues();
        return values.size();
    }

    @Override
    public IdType getKeyType() {
        return keyType;
    }

    @Override
    public PropertyType getPropertyType() {
        return valueType;
    }

    @Override
    public IdType getNodeEdgeValueType() {
        return nodeEdgeValueType;
    }

    @Override
    public int getDimension() {
        return dimension;
    }

    @Override
    public URI getBaseUri() {
        return baseUri;
    }

    /**
     * Converts the key to an id, reads under the lock and returns null for a missing value without
     * running valueConv.
     */
    @Override
    public T getValueFor(final Object key) {
        GmProperty<T> values = validateAndGetValues();
        values.lock();
        try {
            validateNotDeallocated(values);
            T val = getVal(values.GET(keyConv.key2LongId(key)));
            if (val == null) {
                return null;
            }
            if (valueConv != null) {
                val = (T)valueConv.id2key(((Number)val).longValue());
            }
            return val;
        } finally {
            values.unlock();
        }
    }


    @Override
    public Iterable<Map.Entry<Object, T>> getValues() {
        GmProperty<T> values = validateAndGetValues();
        return new PropertyProxyIterable<>(values, keyConv, valueConv);
    }


    /**
     * Returns the k largest values in descending order; a k of 0 gives an empty list before the
     * property is touched, and a k above the size throws IllegalArgumentException.
     */
    @Override
    public Iterable<Map.Entry<Object, T>> getTopKValues(final int k) {
        if (k < 0) {
            // This exception is thrown when the user tries to get top/bottom k property values without providing
            // a valid k value (i.e. non-negative)
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_TOP_BOTTOM_K"));
        }
        if (k == 0) {
            return Collections.emptyList();
        }
        // The default order keeps the smallest retained value at the head, which is the one a
        // larger value displaces.
        PriorityQueue<HeapEntry<T>> maxHeap = new PriorityQueue<>(k);
        return createOrderedCopy(k, maxHeap, comp);
    }

    /**
     * Returns the k smallest values in ascending order, with the same rules for k as
     * getTopKValues.
     */
    @Override
    public Iterable<Map.Entry<Object, T>> getBottomKValues(final int k) {
        if (k < 0) {
            // This exception is thrown when the user tries to get top/bottom k property values without providing
            // a valid k value (i.e. non-negative)
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_TOP_BOTTOM_K"));
        }
        if (k == 0) {
            return Collections.emptyList();
        }
        // Reversed order puts the largest retained value at the head, and the reversed comparator
        // lets only a smaller value displace it.
        PriorityQueue<HeapEntry<T>> minHeap = new PriorityQueue<>(k, Collections.reverseOrder());
        return createOrderedCopy(k, minHeap, Collections.reverseOrder(comp));
    }

    private GmProperty<T> validateAndGetValues() {
        validateSession();
        GmProperty<T> values = valuesRef.get();
        validateNotGarbageCollected(values);
        return values;
    }

    /**
     * Copies a Vect into a PgxVect through its array form; other values, including null, pass
     * through unchanged.
     */
    private static <T> T getVal(final T val) {
        if (val instanceof Vect) {
            return (T)new PgxVect(((Vect)val).toArray());
        }
        return val;
    }

    /**
     * Fills the heap with the first max entries, then lets each later value replace the head when
     * comp ranks it higher. Example, top 2 of values 5,1,9,3: the heap starts as {1,5}; 9 beats
     * head 1, giving {5,9}; 3 does not beat 5; draining gives 5,9, reversed to 9,5.
     */
    private <E> Iterable<Map.Entry<Object, T>> createOrderedCopy(
        final int max,
        final PriorityQueue<HeapEntry<T>> heap,
        final Comparator<T> comp) {
        // Vertex and edge values are rejected here, which is why valueConv must be null past this
        // point.
        if (valueType.isNodeOrEdge()) {
            throw new UnsupportedOperationException("getting top/bottom k vertex/edge values currently not supported");
        }
        assert valueConv == null;
        GmProperty<T> values = validateAndGetValues();
        // Requires max <= size, so the first loop can fill the heap and the head is never null in
        // the second loop.
        if (max > values.size()) {
            // This exception is thrown when the user tries to get more top/bottom k property values than the size of the
            // property itself
            throw new IllegalArgumentException(
                "cannot extract " + max + " elements from property of size " + values.size());
        }
        values.lock();
        try {
            validateNotDeallocated(values);
            for (int id = 0; id < max; ++id) {
                T val = getVal(values.GET(id));
                heap.add(new HeapEntry<>(keyConv.id2key(id), val));
            }

            for (int id = max; id < values.size(); ++id) {
                HeapEntry<T> head = heap.peek();
                T val = getVal(values.GET(id));
                // Strictly greater is required, so on equal values the entry with the lower id
                // stays.
                if (comp.compare(val, head.getValue()) > 0) {
                    heap.remove();
                    heap.add(new HeapEntry<>(keyConv.id2key(id), val));
                }
            }

            final List<Map.Entry<Object, T>> list = new ArrayList<>(max);
            while (!heap.isEmpty()) {
                list.add(heap.remove());
            }
            assert max == list.size();
            // Draining yields the worst retained value first; reversal puts the best first, giving
            // descending order for top k and ascending order for bottom k.
            Collections.reverse(list);
            return list;
        } finally {
            values.unlock();
        }
    }
}
