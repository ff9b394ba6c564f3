package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.floats.FloatLinkedOpenHashSet;

import oracle.pgx.runtime.collection.AbstractFloatCollection;

/**
 * Order of {@code float} values: keeps insertion order, no duplicates.
 */
public class FloatDequeOrder extends AbstractFloatCollection {

    public FloatDequeOrder() {
        super(new FloatLinkedOpenHashSet());
    }
}
