/*
 * Vertex sequence: ids sit in IntArrayDeque's array list and iterate in list order, duplicates
 * included, through a VertexIterator view.
 */
package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.VertexIterator;

/**
 * Vertex ids as a {@link IntArrayDeque}.
 */
public class VertexArrayDeque extends IntArrayDeque implements VertexSequence {

    @Override
    public VertexIterator iterator() {
        return VertexIterator.of(data.iterator());
    }
}
