package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;

/**
 * Collection of {@code boolean} values.
 */
public interface BooleanCollection extends GmCollection<Boolean> {

    boolean add(boolean value);

    /**
     * Removes one occurrence of the value.
     */
    boolean remove(boolean value);

    /**
     * True iff the element is a {@link Boolean} held in this collection.
     */
    boolean contains(Object element);

    @Override
    BooleanIterator iterator();
}
