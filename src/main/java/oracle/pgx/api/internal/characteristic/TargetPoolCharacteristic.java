package oracle.pgx.api.internal.characteristic;

/**
 * Where a task runs: a worker pool for CPU or IO bound work, the server thread (SYNCHRONIZED) or the
 * thread that submits it (CALLER_THREAD).
 */
public enum TargetPoolCharacteristic implements WorkloadCharacteristic {
    CPU_BOUND,
    IO_BOUND,
    SYNCHRONIZED,
    CALLER_THREAD
}
