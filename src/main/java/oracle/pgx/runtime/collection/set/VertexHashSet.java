package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.VertexIterator;

/**
 * Vertex ids as a {@link IntHashSet}.
 */
public class VertexHashSet extends IntHashSet implements VertexSet {

    @Override
    public VertexIterator iterator() {
        return VertexIterator.of(data.iterator());
    }
}
