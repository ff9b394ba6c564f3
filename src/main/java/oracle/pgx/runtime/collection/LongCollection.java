package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.longs.LongIterator;

/**
 * Collection of {@code long} values.
 */
public interface LongCollection extends GmCollection<Long> {

    boolean add(long value);

    /**
     * Removes one occurrence of the value.
     */
    boolean remove(long value);

    boolean contains(long value);

    @Override
    LongIterator iterator();
}
