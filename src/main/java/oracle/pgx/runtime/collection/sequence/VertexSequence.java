package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.VertexCollection;

/**
 * Vertex ids with duplicates, in insertion order.
 */
public interface VertexSequence extends VertexCollection {
}
