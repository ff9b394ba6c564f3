package oracle.pgx.api.internal.characteristic;

/**
 * A named combination of workload characteristics.
 */
public interface WorkloadCharacteristicPreset {

    WorkloadCharacteristic[] getCharacteristics();

    /**
     * @return a new set holding the characteristics of this preset
     */
    default WorkloadCharacteristicSet toCharacteristicsSet() {
        return WorkloadCharacteristicSet.of(getCharacteristics());
    }
}
