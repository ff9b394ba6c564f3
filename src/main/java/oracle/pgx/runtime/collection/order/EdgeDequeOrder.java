package oracle.pgx.runtime.collection.order;

import oracle.pgx.runtime.collection.EdgeIterator;

/**
 * Edge ids as a {@link LongDequeOrder}.
 */
public class EdgeDequeOrder extends LongDequeOrder implements EdgeOrder {

    @Override
    public EdgeIterator iterator() {
        return EdgeIterator.of(data.iterator());
    }
}
