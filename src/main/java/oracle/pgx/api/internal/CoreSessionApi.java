/*
 * Reads or updates one field of a session's execution environment for a pool type, asynchronously;
 * values travel as plain Object, so the caller must match each value's type to its field.
 */
package oracle.pgx.api.internal;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;

/** Core operations on a session's execution environment. */
public interface CoreSessionApi {

    PgxFuture<Object> getExecutionEnvironment(String sessionId, PoolType poolType, ExecutionEnvironmentField field);

    PgxFuture<Void> updateExecutionEnvironment(String sessionId, PoolType poolType, ExecutionEnvironmentField field,
            Object value);
}
