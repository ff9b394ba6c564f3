package oracle.pgx.api.internal.characteristic;

/**
 * A hint about how a task behaves, used to pick the pool and scheduling class it runs with. Each kind of
 * characteristic is one enum; a {@link WorkloadCharacteristicSet} holds at most one value of each kind.
 */
public interface WorkloadCharacteristic {
}
