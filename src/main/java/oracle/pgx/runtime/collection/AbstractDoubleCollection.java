/*
 * Passes double operations straight to the wrapped fastutil collection, so duplicates, order and
 * equality are whatever that collection does.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

/**
 * Base of the {@code double} collections, on a fastutil collection.
 */
public abstract class AbstractDoubleCollection extends AbstractGmCollection<Double, it.unimi.dsi.fastutil.doubles.DoubleCollection>
        implements DoubleCollection {

    protected AbstractDoubleCollection(it.unimi.dsi.fastutil.doubles.DoubleCollection data) {
        // The element width passed on is 8 bytes.
        super(data, Double.BYTES);
    }

    @Override
    public boolean add(double value) {
        return data.add(value);
    }

    @Override
    public boolean remove(double value) {
        // rem is fastutil's primitive remove and removes one occurrence; it does not clash with
        // Collection.remove(Object).
        return data.rem(value);
    }

    @Override
    public boolean contains(double value) {
        return data.contains(value);
    }

    @Override
    public DoubleIterator iterator() {
        return data.iterator();
    }
}
