package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.LongCollection;

/**
 * A {@link LongCollection} without duplicates or order.
 */
public interface LongSet extends LongCollection {
}
