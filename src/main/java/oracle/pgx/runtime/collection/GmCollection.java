package oracle.pgx.runtime.collection;

import oracle.pgx.common.Measurable;

/**
 * Base of the runtime collections. A set has no duplicates and no order, a sequence keeps
 * duplicates and insertion order, an order keeps insertion order but no duplicates.
 *
 * @param <E> the boxed element type
 */
public interface GmCollection<E> extends Iterable<E>, Measurable {

    long size();

    void clear();

    /**
     * Returns an independent copy of the same kind.
     */
    GmCollection<E> clone();

    /**
     * Returns this collection if it is mutable, else a mutable copy of it.
     */
    GmCollection<E> toMutable();

    boolean isMutable();
}
