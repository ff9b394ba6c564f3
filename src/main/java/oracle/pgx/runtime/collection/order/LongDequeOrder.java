package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import oracle.pgx.runtime.collection.AbstractLongCollection;

/**
 * Order of {@code long} values: keeps insertion order, no duplicates.
 */
public class LongDequeOrder extends AbstractLongCollection {

    public LongDequeOrder() {
        super(new LongLinkedOpenHashSet());
    }
}
