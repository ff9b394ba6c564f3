package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.ints.IntIterator;

/**
 * Iterator over internal vertex ids.
 */
public interface VertexIterator extends IntIterator {

    default int nextVertex() {
        return nextInt();
    }

    /**
     * Views an iterator of ids as a vertex iterator.
     */
    static VertexIterator of(IntIterator it) {
        return new VertexIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public int nextInt() {
                return it.nextInt();
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }
}
