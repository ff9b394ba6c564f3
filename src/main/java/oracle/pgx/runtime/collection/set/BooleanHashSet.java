package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.booleans.BooleanArraySet;

import oracle.pgx.runtime.collection.AbstractBooleanCollection;

/**
 * Set of {@code boolean} values: no duplicates (so at most two elements), no order.
 */
public class BooleanHashSet extends AbstractBooleanCollection {

    public BooleanHashSet() {
        super(new BooleanArraySet());
    }
}
