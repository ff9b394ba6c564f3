/*
 * Each factory wraps the given edge collection in a synchronized view of the same kind. Sync locks
 * the long-valued add, remove and contains, the shared base locks the rest, and each kind's wrap
 * puts the copies made by clone() and toMutable() back into a wrapper of that kind.
 */
package oracle.pgx.runtime.collection;

import oracle.pgx.runtime.collection.order.EdgeOrder;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.set.EdgeSet;

/**
 * Synchronized wrappers of edge collections that keep their set, sequence or order type. As with
 * {@link java.util.Collections#synchronizedSet}, iterating needs the caller to hold the wrapper's lock.
 */
public final class EdgeCollections {

    private EdgeCollections() {
    }

    /**
     * The wrapper keeps the passed collection itself, so changes made through that reference
     * bypass the wrapper's lock.
     */
    public static EdgeSet synchronizedSet(EdgeSet set) {
        return new SyncSet(set);
    }

    public static EdgeSequence synchronizedSequence(EdgeSequence sequence) {
        return new SyncSequence(sequence);
    }

    public static EdgeOrder synchronizedOrder(EdgeOrder order) {
        return new SyncOrder(order);
    }

    private abstract static class Sync<C extends EdgeCollection> extends SynchronizedGmCollection<Long, C>
            implements EdgeCollection {

        Sync(C inner) {
            super(inner);
        }

        @Override
        public synchronized boolean add(long value) {
            return inner.add(value);
        }

        @Override
        public synchronized boolean remove(long value) {
            return inner.remove(value);
        }

        @Override
        public synchronized boolean contains(long value) {
            return inner.contains(value);
        }

        /**
         * Unlocked, and the iterator is the inner collection's own, so its remove() changes the
         * inner collection without taking the lock.
         */
        @Override
        public EdgeIterator iterator() {
            return inner.iterator();
        }
    }

    private static final class SyncSet extends Sync<EdgeSet> implements EdgeSet {
        SyncSet(EdgeSet inner) {
            super(inner);
        }

        /**
         * A SyncSet's clone comes back as a SyncSet, so copies stay EdgeSets and stay locked.
         */
        @Override
        EdgeCollection wrap(EdgeSet collection) {
            return new SyncSet(collection);
        }
    }

    private static final class SyncSequence extends Sync<EdgeSequence> implements EdgeSequence {
        SyncSequence(EdgeSequence inner) {
            super(inner);
        }

        @Override
        EdgeCollection wrap(EdgeSequence collection) {
            return new SyncSequence(collection);
        }
    }

    private static final class SyncOrder extends Sync<EdgeOrder> implements EdgeOrder {
        SyncOrder(EdgeOrder inner) {
            super(inner);
        }

        @Override
        EdgeCollection wrap(EdgeOrder collection) {
            return new SyncOrder(collection);
        }
    }
}
