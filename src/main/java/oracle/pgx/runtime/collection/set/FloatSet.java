package oracle.pgx.runtime.collection.set;

import oracle.pgx.runtime.collection.FloatCollection;

/**
 * A {@link FloatCollection} without duplicates or order.
 */
public interface FloatSet extends FloatCollection {
}
