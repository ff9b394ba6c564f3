package oracle.pgx.runtime.collection.order;

import it.unimi.dsi.fastutil.booleans.BooleanArraySet;

import oracle.pgx.runtime.collection.AbstractBooleanCollection;

/**
 * Order of {@code boolean} values: keeps insertion order, no duplicates (an array set removes by
 * shifting, so the order survives removals).
 */
public class BooleanDequeOrder extends AbstractBooleanCollection {

    public BooleanDequeOrder() {
        super(new BooleanArraySet());
    }
}
