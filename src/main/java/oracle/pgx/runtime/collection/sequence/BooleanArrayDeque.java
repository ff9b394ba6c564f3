package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.booleans.BooleanArrayList;

import oracle.pgx.runtime.collection.AbstractBooleanCollection;

/**
 * Sequence of {@code boolean} values: keeps duplicates and insertion order.
 */
public class BooleanArrayDeque extends AbstractBooleanCollection {

    public BooleanArrayDeque() {
        super(new BooleanArrayList());
    }
}
