package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.EdgeCollection;

/**
 * Edge ids in insertion order, without duplicates.
 */
public interface EdgeOrder extends EdgeCollection {
}
