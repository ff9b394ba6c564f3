/*
 * Int collections forward add, remove, contains and iterator to the fastutil collection their
 * subclass passes in, and count four bytes per element in the size estimate.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * Base of the {@code int} collections, on a fastutil collection.
 */
public abstract class AbstractIntCollection extends AbstractGmCollection<Integer, it.unimi.dsi.fastutil.ints.IntCollection>
        implements IntCollection {

    protected AbstractIntCollection(it.unimi.dsi.fastutil.ints.IntCollection data) {
        super(data, Integer.BYTES);
    }

    @Override
    public boolean add(int value) {
        return data.add(value);
    }

    @Override
    public boolean remove(int value) {
        // rem takes a value; remove(int) on a fastutil int list would take an index instead.
        return data.rem(value);
    }

    @Override
    public boolean contains(int value) {
        return data.contains(value);
    }

    @Override
    public IntIterator iterator() {
        return data.iterator();
    }
}
