package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import oracle.pgx.runtime.collection.AbstractIntCollection;

/**
 * Hash set of {@code int} values: no duplicates, no order.
 */
public class IntHashSet extends AbstractIntCollection implements IntSet {

    public IntHashSet() {
        super(new IntOpenHashSet());
    }
}
