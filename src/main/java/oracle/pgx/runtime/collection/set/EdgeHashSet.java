package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.EdgeIterator;

/**
 * Edge ids as a {@link LongHashSet}.
 */
public class EdgeHashSet extends LongHashSet implements EdgeSet {

    @Override
    public EdgeIterator iterator() {
        return EdgeIterator.of(data.iterator());
    }
}
