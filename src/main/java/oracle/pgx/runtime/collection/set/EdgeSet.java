package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.EdgeCollection;

/**
 * Edge ids without duplicates or order.
 */
public interface EdgeSet extends EdgeCollection, LongSet {
}
