package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.EdgeCollection;

/**
 * Edge ids with duplicates, in insertion order.
 */
public interface EdgeSequence extends EdgeCollection {
}
