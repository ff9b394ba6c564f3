package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import oracle.pgx.runtime.collection.AbstractIntCollection;

/**
 * Sequence of {@code int} values: keeps duplicates and insertion order.
 */
public class IntArrayDeque extends AbstractIntCollection {

    public IntArrayDeque() {
        super(new IntArrayList());
    }
}
