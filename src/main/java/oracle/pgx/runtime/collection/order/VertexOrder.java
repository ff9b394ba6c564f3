package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.VertexCollection;

/**
 * Vertex ids in insertion order, without duplicates.
 */
public interface VertexOrder extends VertexCollection {
}
