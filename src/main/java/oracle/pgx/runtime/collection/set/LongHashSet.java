package oracle.pgx.runtime.collection.set;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import oracle.pgx.runtime.collection.AbstractLongCollection;

/**
 * Hash set of {@code long} values: no duplicates, no order.
 */
public class LongHashSet extends AbstractLongCollection implements LongSet {

    public LongHashSet() {
        super(new LongOpenHashSet());
    }
}
