package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * Collection of {@code int} values.
 */
public interface IntCollection extends GmCollection<Integer> {

    boolean add(int value);

    /**
     * Removes one occurrence of the value.
     */
    boolean remove(int value);

    boolean contains(int value);

    @Override
    IntIterator iterator();
}
