/*
 * Keeps one PgxThreadPool per PoolType in an EnumMap and routes a workload characteristic set to
 * one of them through a fixed translation table. Pools are sized from the basic scheduler config
 * unless an override is given. ExecutionManager calls init from its constructor, so all three
 * pools exist before any lookup; a lookup for a type that was never initialised returns null.
 * initPool only replaces the map entry, so the old pool must already be shut down, which
 * ExecutionManager.resizePool does before calling it.
 */
package oracle.pgx.engine.exec;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.characteristic.DurationCharacteristic;
import oracle.pgx.api.internal.characteristic.ParallelismCharacteristic;
import oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicTranslation;
import oracle.pgx.config.BasicSchedulerConfig;
import oracle.pgx.config.PgxConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool manager that manages {@link java.util.concurrent.ForkJoinPool} instances.
 */
public class ForkJoinPoolManager implements PgxPoolManager {

    private static final Logger LOG = LoggerFactory.getLogger(ForkJoinPoolManager.class);

    private static final WorkloadCharacteristicTranslation<PoolType> TRANSLATION = createTranslation();

    private final Map<PoolType, PgxThreadPool> pools = new EnumMap<>(PoolType.class);

    private final PgxConfig pgxConfig;

    /**
     * Constructor
     *
     * @param pgxConfig PGX config
     */
    @Inject
    public ForkJoinPoolManager(PgxConfig pgxConfig) {
        this.pgxConfig = pgxConfig;
    }

    /**
     * The plain CPU_BOUND plus PARALLEL rule also matches every set the interactive rule matches,
     * so the interactive rule sits before it. For example, PARALLEL_CPU_BOUND (CPU_BOUND,
     * LONG_RUNNING, PARALLEL) maps to ANALYSIS_POOL, FAST_CPU_BOUND maps to
     * FAST_TRACK_ANALYSIS_POOL, and any set with no matching rule falls back to ANALYSIS_POOL.
     */
    private static WorkloadCharacteristicTranslation<PoolType> createTranslation() {
        return new WorkloadCharacteristicTranslation()

                // IO_BOUND jobs
                .ifIs(TargetPoolCharacteristic.IO_BOUND)
                .thenReturn(PoolType.IO_POOL)

                // CPU_BOUND jobs
                .ifContainsAll(new WorkloadCharacteristic[]{TargetPoolCharacteristic.CPU_BOUND,
                        ParallelismCharacteristic.PARALLEL, DurationCharacteristic.INTERACTIVE})
                .thenReturn(PoolType.FAST_TRACK_ANALYSIS_POOL)

                .ifContainsAll(new WorkloadCharacteristic[]{TargetPoolCharacteristic.CPU_BOUND,
                        ParallelismCharacteristic.PARALLEL})
                .thenReturn(PoolType.ANALYSIS_POOL)

                .ifContainsAll(new WorkloadCharacteristic[]{TargetPoolCharacteristic.CPU_BOUND,
                        ParallelismCharacteristic.SEQUENTIAL})
                .thenReturn(PoolType.FAST_TRACK_ANALYSIS_POOL)

                // Default
                .orElse(PoolType.ANALYSIS_POOL);
    }

    /**
     * Throws for any PoolType other than the three that have a configured worker count, so only
     * those three can be created without an override.
     */
    private static int getParallelismForPool(BasicSchedulerConfig basicSchedulerConfig, PoolType type) {
        switch (type) {
            case ANALYSIS_POOL:
                return basicSchedulerConfig.getNumWorkersAnalysis();
            case FAST_TRACK_ANALYSIS_POOL:
                return basicSchedulerConfig.getNumWorkersFastTrackAnalysis();
            case IO_POOL:
                return basicSchedulerConfig.getNumWorkersIo();
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }

    @Override
    public void init() {
        initPool(PoolType.ANALYSIS_POOL, null);
        initPool(PoolType.FAST_TRACK_ANALYSIS_POOL, null);
        initPool(PoolType.IO_POOL, null);
    }

    /**
     * A null override means the config value is used, while resizePool(IO_POOL, 8) passes 8 and
     * ignores the config entirely.
     */
    @Override
    public PgxThreadPool initPool(PoolType type, Integer overrideParallelism) {
        int parallelism = overrideParallelism == null ?
                getParallelismForPool(pgxConfig.getBasicSchedulerConfig(), type) :
                overrideParallelism;

        LOG.debug("create {} with parallelism {}", type, parallelism);

        PgxThreadPool pgxThreadPool = new PgxThreadPool(type, parallelism);
        // Replaces any existing entry for this type, so later lookups see only the new pool.
        pools.put(type, pgxThreadPool);
        return pgxThreadPool;
    }

    @Override
    public boolean shutdown(long timeOut, TimeUnit timeUnit) throws InterruptedException {
        // Every pool is asked to stop before any wait begins, so the pools drain at the same time
        // rather than one after another.
        pools.values().forEach(ForkJoinPool::shutdown);
        boolean success = true;
        for (PgxThreadPool pool : pools.values()) {
            // Each pool gets the full timeout, so with three pools the total wait can reach three
            // times the timeout; the result is false if any one pool fails to terminate.
            success &= pool.awaitTermination(timeOut, timeUnit);
        }
        return success;
    }

    @Override
    public PgxPool getPool(WorkloadCharacteristicSet workloadCharacteristicSet) {
        PoolType poolType = TRANSLATION.translate(workloadCharacteristicSet);
        // Returns null if the translated type has no initialised pool.
        return pools.get(poolType);
    }

    @Override
    public PgxPool getPool(PoolType type) {
        return pools.get(type);
    }
}
