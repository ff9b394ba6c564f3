package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

/**
 * Collection of {@code double} values.
 */
public interface DoubleCollection extends GmCollection<Double> {

    boolean add(double value);

    /**
     * Removes one occurrence of the value.
     */
    boolean remove(double value);

    boolean contains(double value);

    @Override
    DoubleIterator iterator();
}
