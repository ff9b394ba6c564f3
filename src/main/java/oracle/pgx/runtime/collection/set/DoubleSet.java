package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.DoubleCollection;

/**
 * A {@link DoubleCollection} without duplicates or order.
 */
public interface DoubleSet extends DoubleCollection {
}
