package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.doubles.DoubleOpenHashSet;

import oracle.pgx.runtime.collection.AbstractDoubleCollection;

/**
 * Hash set of {@code double} values: no duplicates, no order.
 */
public class DoubleHashSet extends AbstractDoubleCollection implements DoubleSet {

    public DoubleHashSet() {
        super(new DoubleOpenHashSet());
    }
}
