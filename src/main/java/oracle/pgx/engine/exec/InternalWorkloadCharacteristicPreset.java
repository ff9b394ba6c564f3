package oracle.pgx.engine.exec;

import oracle.pgx.api.internal.characteristic.DurationCharacteristic;
import oracle.pgx.api.internal.characteristic.ParallelismCharacteristic;
import oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicPreset;

/**
 * Named sets of workload characteristics used to pick the target pool for internal tasks.
 */
public enum InternalWorkloadCharacteristicPreset implements WorkloadCharacteristicPreset {

    /**
     * Preset for tasks which must be executed on the server thread.
     */
    SERVER(TargetPoolCharacteristic.SYNCHRONIZED),

    /**
     * Preset for tasks which must be executed on the caller thread.
     */
    CALLER_THREAD(TargetPoolCharacteristic.CALLER_THREAD),

    /**
     * Preset for long running, parallel, compute heavy jobs.
     */
    PARALLEL_CPU_BOUND(TargetPoolCharacteristic.CPU_BOUND, DurationCharacteristic.LONG_RUNNING,
            ParallelismCharacteristic.PARALLEL),

    /**
     * Preset for interactive but compute heavy jobs.
     */
    FAST_CPU_BOUND(TargetPoolCharacteristic.CPU_BOUND, DurationCharacteristic.INTERACTIVE,
            ParallelismCharacteristic.PARALLEL),

    /**
     * Preset for parallel IO bound jobs.
     */
    PARALLEL_IO(TargetPoolCharacteristic.IO_BOUND, ParallelismCharacteristic.PARALLEL),

    /**
     * Preset for sequential IO bound jobs.
     */
    SEQUENTIAL_IO(TargetPoolCharacteristic.IO_BOUND, ParallelismCharacteristic.SEQUENTIAL),
    /**
     * This terminator lets more constants be added above with a trailing comma.
     */
    ;

    private final WorkloadCharacteristic[] characteristics;

    InternalWorkloadCharacteristicPreset(WorkloadCharacteristic... characteristics) {
        this.characteristics = characteristics;
    }

    public WorkloadCharacteristic[] getCharacteristics() {
        // This returns the internal array itself, so callers must not modify it.
        return characteristics;
    }
}
