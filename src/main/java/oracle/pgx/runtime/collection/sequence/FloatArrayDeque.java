package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import oracle.pgx.runtime.collection.AbstractFloatCollection;

/**
 * Sequence of {@code float} values: keeps duplicates and insertion order.
 */
public class FloatArrayDeque extends AbstractFloatCollection {

    public FloatArrayDeque() {
        super(new FloatArrayList());
    }
}
