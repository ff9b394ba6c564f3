package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.floats.FloatIterator;

/**
 * Collection of {@code float} values.
 */
public interface FloatCollection extends GmCollection<Float> {

    boolean add(float value);

    /**
     * Removes one occurrence of the value.
     */
    boolean remove(float value);

    boolean contains(float value);

    @Override
    FloatIterator iterator();
}
