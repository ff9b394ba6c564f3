package oracle.pgx.api.internal.characteristic;

/**
 * Whether a task only reads the session's data or also changes it.
 */
public enum AccessCharacteristic implements WorkloadCharacteristic {
    READ_ONLY,
    READ_WRITE
}
