/*
 * Vertex order: ids sit in IntDequeOrder's linked hash set and iterate in insertion order through
 * a VertexIterator view.
 */
package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.VertexIterator;

/**
 * Vertex ids as a {@link IntDequeOrder}.
 */
public class VertexDequeOrder extends IntDequeOrder implements VertexOrder {

    @Override
    public VertexIterator iterator() {
        return VertexIterator.of(data.iterator());
    }
}
