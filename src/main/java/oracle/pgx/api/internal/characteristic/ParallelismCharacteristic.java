package oracle.pgx.api.internal.characteristic;

/**
 * Whether a task uses several threads.
 */
public enum ParallelismCharacteristic implements WorkloadCharacteristic {
    PARALLEL,
    SEQUENTIAL
}
