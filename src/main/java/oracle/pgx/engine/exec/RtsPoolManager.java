/*
 * Creates the CPU and IO RTS pools and routes tasks or pool types to them. The pools exist only
 * after init, which also restarts RTS if it is not available; before that, getPool returns null.
 * The translation built in the constructor uses suppliers, so it reads the pool fields at lookup
 * time and sees the pools that init creates later. Shutdown stops RTS and waits for it to go idle.
 */
package oracle.pgx.engine.exec;

import com.oracle.rts.RTS;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicTranslation;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.EnterpriseSchedulerConfig;
import oracle.pgx.config.PgxConfig;

public class RtsPoolManager implements PgxPoolManager {
    private final PgxConfig pgxConfig;
    private final ErrorMessages.OptionalExceptionThrower thrower;
    private RtsPool cpuPool;
    private RtsPool ioPool;
    private final WorkloadCharacteristicTranslation<RtsPool> translation;

    @Inject
    public RtsPoolManager(PgxConfig pgxConfig, ErrorMessages.OptionalExceptionThrower thrower) {
        this.pgxConfig = pgxConfig;
        this.thrower = thrower;
        // The lambdas read cpuPool and ioPool when translate runs, not when the table is built.
        // This is why the table may be built while both fields are still null.
        translation = new WorkloadCharacteristicTranslation<RtsPool>()
                .ifIs(TargetPoolCharacteristic.CPU_BOUND).thenReturn(() -> cpuPool)
                .ifIs(TargetPoolCharacteristic.IO_BOUND).thenReturn(() -> ioPool)
        ;
    }

    @Override
    public void init() {
        // Brings RTS back after an earlier shutdown, so init can be called again.
        if (!RTS.isAvailable()) {
            RTS.restart();
        }
        EnterpriseSchedulerConfig enterpriseSchedulerConfig = pgxConfig.getEnterpriseSchedulerConfig();
        cpuPool = new RtsCpuPool(enterpriseSchedulerConfig, thrower);
        ioPool = RtsIoPool.createRtsIoPool(enterpriseSchedulerConfig, thrower);
    }

    @Override
    @Deprecated
    public RtsPool initPool(PoolType type, Integer overrideParallelism) {
        thrower.logOrThrow("RTS_DOES_NOT_SUPPORT_OVERRIDE_PARALLELISM");
        return null;
    }

    @Override
    public boolean shutdown(long time, TimeUnit timeUnit) throws InterruptedException {
        RTS.shutdown();
        return RTS.waitUntilIdle(time, timeUnit);
    }

    @Override
    public RtsPool getPool(WorkloadCharacteristicSet workloadCharacteristicSet) {
        return translation.translate(workloadCharacteristicSet);
    }

    /**
     * Both analysis pool types share the one CPU pool, which tells them apart by the task's
     * characteristics.
     */
    @Override
    public RtsPool getPool(PoolType type) {
        switch (type) {
            case FAST_TRACK_ANALYSIS_POOL:
            case ANALYSIS_POOL:
                return cpuPool;
            case IO_POOL:
                return ioPool;
            default:
                throw IllegalEnumConstantException.create(type,
                        PoolType.FAST_TRACK_ANALYSIS_POOL, PoolType.ANALYSIS_POOL, PoolType.IO_POOL);
        }
    }
}
