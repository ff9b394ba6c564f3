/*
 * Edge sequence: ids sit in LongArrayDeque's array list and iterate in list order through an
 * EdgeIterator view.
 */
package oracle.pgx.runtime.collection.sequence;

import oracle.pgx.runtime.collection.EdgeIterator;

/**
 * Edge ids as a {@link LongArrayDeque}.
 */
public class EdgeArrayDeque extends LongArrayDeque implements EdgeSequence {

    @Override
    public EdgeIterator iterator() {
        return EdgeIterator.of(data.iterator());
    }
}
