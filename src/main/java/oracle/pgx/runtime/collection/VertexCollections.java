/*
 * Each factory wraps the given vertex collection in a synchronized view of the same kind. Sync
 * locks the int-valued add, remove and contains, the shared base locks the rest, and each kind's
 * wrap puts the copies made by clone() and toMutable() back into a wrapper of that kind.
 */
package oracle.pgx.runtime.collection;

import oracle.pgx.runtime.collection.order.VertexOrder;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexSet;

/**
 * Synchronized wrappers of vertex collections that keep their set, sequence or order type. As with
 * {@link java.util.Collections#synchronizedSet}, iterating needs the caller to hold the wrapper's lock.
 */
public final class VertexCollections {

    private VertexCollections() {
    }

    /**
     * The wrapper keeps the passed collection itself, so changes made through that reference
     * bypass the wrapper's lock.
     */
    public static VertexSet synchronizedSet(VertexSet set) {
        return new SyncSet(set);
    }

    public static VertexSequence synchronizedSequence(VertexSequence sequence) {
        return new SyncSequence(sequence);
    }

    public static VertexOrder synchronizedOrder(VertexOrder order) {
        return new SyncOrder(order);
    }

    private abstract static class Sync<C extends VertexCollection> extends SynchronizedGmCollection<Integer, C>
            implements VertexCollection {

        Sync(C inner) {
            super(inner);
        }

        @Override
        public synchronized boolean add(int value) {
            return inner.add(value);
        }

        @Override
        public synchronized boolean remove(int value) {
            return inner.remove(value);
        }

        @Override
        public synchronized boolean contains(int value) {
            return inner.contains(value);
        }

        /**
         * Unlocked, and the iterator is the inner collection's own, so its remove() changes the
         * inner collection without taking the lock.
         */
        @Override
        public VertexIterator iterator() {
            return inner.iterator();
        }
    }

    private static final class SyncSet extends Sync<VertexSet> implements VertexSet {
        SyncSet(VertexSet inner) {
            super(inner);
        }

        /**
         * A SyncSet's clone comes back as a SyncSet, so copies stay VertexSets and keep their
         * lock.
         */
        @Override
        VertexCollection wrap(VertexSet collection) {
            return new SyncSet(collection);
        }
    }

    private static final class SyncSequence extends Sync<VertexSequence> implements VertexSequence {
        SyncSequence(VertexSequence inner) {
            super(inner);
        }

        @Override
        VertexCollection wrap(VertexSequence collection) {
            return new SyncSequence(collection);
        }
    }

    private static final class SyncOrder extends Sync<VertexOrder> implements VertexOrder {
        SyncOrder(VertexOrder inner) {
            super(inner);
        }

        @Override
        VertexCollection wrap(VertexOrder collection) {
            return new SyncOrder(collection);
        }
    }
}
