package oracle.pgx.runtime.collection;

import it.unimi.dsi.fastutil.longs.LongIterator;

/**
 * Iterator over internal edge ids.
 */
public interface EdgeIterator extends LongIterator {

    default long nextEdge() {
        return nextLong();
    }

    /**
     * Views an iterator of ids as a edge iterator.
     */
    static EdgeIterator of(LongIterator it) {
        return new EdgeIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public long nextLong() {
                return it.nextLong();
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }
}
