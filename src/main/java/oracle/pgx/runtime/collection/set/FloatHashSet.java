package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.floats.FloatOpenHashSet;

import oracle.pgx.runtime.collection.AbstractFloatCollection;

/**
 * Hash set of {@code float} values: no duplicates, no order.
 */
public class FloatHashSet extends AbstractFloatCollection implements FloatSet {

    public FloatHashSet() {
        super(new FloatOpenHashSet());
    }
}
