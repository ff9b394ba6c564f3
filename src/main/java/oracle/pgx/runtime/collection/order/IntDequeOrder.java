package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;

import oracle.pgx.runtime.collection.AbstractIntCollection;

/**
 * Order of {@code int} values: keeps insertion order, no duplicates.
 */
public class IntDequeOrder extends AbstractIntCollection {

    public IntDequeOrder() {
        super(new IntLinkedOpenHashSet());
    }
}
