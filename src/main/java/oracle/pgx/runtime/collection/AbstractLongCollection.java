/*
 * Long collections forward add, remove, contains and iterator to the fastutil collection their
 * subclass passes in, and count eight bytes per element in the size estimate.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.longs.LongIterator;

/**
 * Base of the {@code long} collections, on a fastutil collection.
 */
public abstract class AbstractLongCollection extends AbstractGmCollection<Long, it.unimi.dsi.fastutil.longs.LongCollection>
        implements LongCollection {

    protected AbstractLongCollection(it.unimi.dsi.fastutil.longs.LongCollection data) {
        super(data, Long.BYTES);
    }

    @Override
    public boolean add(long value) {
        return data.add(value);
    }

    @Override
    public boolean remove(long value) {
        // rem takes a value; remove(int) on a fastutil long list would take an index instead.
        return data.rem(value);
    }

    @Override
    public boolean contains(long value) {
        return data.contains(value);
    }

    @Override
    public LongIterator iterator() {
        return data.iterator();
    }
}
