package oracle.pgx.api.internal.characteristic;

/**
 * How long a task is expected to run.
 */
public enum DurationCharacteristic implements WorkloadCharacteristic {
    INTERACTIVE,
    LONG_RUNNING,
    VERY_LONG_RUNNING
}
