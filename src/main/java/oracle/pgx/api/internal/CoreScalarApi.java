/*
 * Asynchronous session calls to create a typed scalar, then set, read and destroy it.
 */
package oracle.pgx.api.internal;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.Self;
import oracle.pgx.common.types.PropertyType;

/** Core operations on scalars. */
public interface CoreScalarApi {

    /**
     * Returns Self rather than the scalar; later calls address it only through the name given
     * here.
     */
    PgxFuture<Self> createScalar(String sessionId, String graphName, PropertyType type, int dimension, String name);

    <V> PgxFuture<Void> setScalarValue(String sessionId, String scalarName, V value);

    <V> PgxFuture<ScalarValue<V>> getScalarValue(String sessionId, String scalarName);

    PgxFuture<Void> destroyScalar(String sessionId, String scalarName, boolean ignoreNotFound);
}
