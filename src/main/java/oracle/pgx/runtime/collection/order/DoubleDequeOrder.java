package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.doubles.DoubleLinkedOpenHashSet;

import oracle.pgx.runtime.collection.AbstractDoubleCollection;

/**
 * Order of {@code double} values: keeps insertion order, no duplicates.
 */
public class DoubleDequeOrder extends AbstractDoubleCollection {

    public DoubleDequeOrder() {
        super(new DoubleLinkedOpenHashSet());
    }
}
