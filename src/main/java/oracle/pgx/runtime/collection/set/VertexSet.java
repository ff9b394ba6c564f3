package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.VertexCollection;

/**
 * Vertex ids without duplicates or order.
 */
public interface VertexSet extends VertexCollection, IntSet {
}
