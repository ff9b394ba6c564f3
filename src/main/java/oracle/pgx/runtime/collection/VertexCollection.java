package oracle.pgx.runtime.collection;

/**
 * Collection of internal vertex ids.
 */
public interface VertexCollection extends IntCollection {

    @Override
    VertexIterator iterator();
}
