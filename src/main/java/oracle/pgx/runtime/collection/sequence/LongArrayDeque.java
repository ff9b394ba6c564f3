package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.runtime.collection.AbstractLongCollection;

/**
 * Sequence of {@code long} values: keeps duplicates and insertion order.
 */
public class LongArrayDeque extends AbstractLongCollection {

    public LongArrayDeque() {
        super(new LongArrayList());
    }
}
