/*
 * Passes float operations straight to the wrapped fastutil collection, so duplicates, order and
 * equality are whatever that collection does.
 */
package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.floats.FloatIterator;

/**
 * Base of the {@code float} collections, on a fastutil collection.
 */
public abstract class AbstractFloatCollection extends AbstractGmCollection<Float, it.unimi.dsi.fastutil.floats.FloatCollection>
        implements FloatCollection {

    protected AbstractFloatCollection(it.unimi.dsi.fastutil.floats.FloatCollection data) {
        // The element width passed on is 4 bytes.
        super(data, Float.BYTES);
    }

    @Override
    public boolean add(float value) {
        return data.add(value);
    }

    @Override
    public boolean remove(float value) {
        // rem is fastutil's primitive remove and removes one occurrence; it does not clash with
        // Collection.remove(Object).
        return data.rem(value);
    }

    @Override
    public boolean contains(float value) {
        return data.contains(value);
    }

    @Override
    public FloatIterator iterator() {
        return data.iterator();
    }
}
