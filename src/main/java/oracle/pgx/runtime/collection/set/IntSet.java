package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.IntCollection;

/**
 * A {@link IntCollection} without duplicates or order.
 */
public interface IntSet extends IntCollection {
}
