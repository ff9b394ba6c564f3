package oracle.pgx.runtime.collection;

/**
 * Collection of internal edge ids.
 */
public interface EdgeCollection extends LongCollection {

    @Override
    EdgeIterator iterator();
}
