package oracle.pgx.api.internal.characteristic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A set of workload characteristics holding at most one characteristic of each kind.
 */
public class WorkloadCharacteristicSet {

    private final Map<Class<?>, WorkloadCharacteristic> byKind = new LinkedHashMap<>();

    public static WorkloadCharacteristicSet of(WorkloadCharacteristic... characteristics) {
        WorkloadCharacteristicSet set = new WorkloadCharacteristicSet();
        for (WorkloadCharacteristic characteristic : characteristics) {
            set.add(characteristic);
        }
        return set;
    }

    private void add(WorkloadCharacteristic characteristic) {
        byKind.put(characteristic.getClass(), characteristic);
    }

    /**
     * @return a new set with the characteristics of both; where both have one of the same kind, the other's wins
     */
    public WorkloadCharacteristicSet combine(WorkloadCharacteristicSet other) {
        WorkloadCharacteristicSet combined = of(byKind.values().toArray(new WorkloadCharacteristic[0]));
        if (other != null) {
            other.stream().forEach(combined::add);
        }
        return combined;
    }

    public boolean contains(WorkloadCharacteristic characteristic) {
        return characteristic.equals(byKind.get(characteristic.getClass()));
    }

    public boolean containsAll(WorkloadCharacteristic... characteristics) {
        return Stream.of(characteristics).allMatch(this::contains);
    }

    public Stream<WorkloadCharacteristic> stream() {
        return byKind.values().stream();
    }

    public boolean isEmpty() {
        return byKind.isEmpty();
    }

    public AccessCharacteristic getAccessCharacteristic() {
        return (AccessCharacteristic) byKind.get(AccessCharacteristic.class);
    }

    public void setAccessCharacteristic(AccessCharacteristic accessCharacteristic) {
        add(accessCharacteristic);
    }

    /**
     * @return whether the work is CPU bound, i.e. counts as analysis time of its session
     */
    public boolean isAnalysis() {
        return contains(TargetPoolCharacteristic.CPU_BOUND);
    }

    public boolean isServerThreadCall() {
        return contains(TargetPoolCharacteristic.SYNCHRONIZED);
    }

    public boolean isCallerThreadCall() {
        return contains(TargetPoolCharacteristic.CALLER_THREAD);
    }

    @Override
    public String toString() {
        return byKind.values().toString();
    }
}
