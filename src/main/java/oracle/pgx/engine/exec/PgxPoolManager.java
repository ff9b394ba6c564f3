/*
 * Contract for creating, looking up, resizing and shutting down worker pools keyed by PoolType.
 * ExecutionManager calls init from its constructor.
 */
package oracle.pgx.engine.exec;

import java.util.concurrent.TimeUnit;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;

public interface PgxPoolManager {

    void init();

    PgxPool initPool(PoolType type, Integer overrideParallelism);

    boolean shutdown(long timeout, TimeUnit unit) throws InterruptedException;

    PgxPool getPool(WorkloadCharacteristicSet workloadCharacteristicSet);

    PgxPool getPool(PoolType type);
}
