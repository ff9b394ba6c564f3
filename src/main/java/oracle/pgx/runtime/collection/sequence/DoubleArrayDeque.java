package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import oracle.pgx.runtime.collection.AbstractDoubleCollection;

/**
 * Sequence of {@code double} values: keeps duplicates and insertion order.
 */
public class DoubleArrayDeque extends AbstractDoubleCollection {

    public DoubleArrayDeque() {
        super(new DoubleArrayList());
    }
}
