package oracle.pgx.api.internal.characteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Maps a {@link WorkloadCharacteristicSet} to a value by rules tried in the order they were added; the first rule
 * whose condition holds decides, otherwise the {@link #orElse} value (null if none was given) is returned.
 * <pre>
 * new WorkloadCharacteristicTranslation&lt;PoolType&gt;()
 *     .ifIs(IO_BOUND).thenReturn(IO_POOL)
 *     .orElse(ANALYSIS_POOL);
 * </pre>
 */
public class WorkloadCharacteristicTranslation<T> {

    private final List<Rule<T>> rules = new ArrayList<>();
    private Supplier<T> otherwise = () -> null;

    public Condition<T> ifIs(WorkloadCharacteristic characteristic) {
        return new Condition<>(this, set -> set.contains(characteristic));
    }

    public Condition<T> ifContainsAll(WorkloadCharacteristic... characteristics) {
        return new Condition<>(this, set -> set.containsAll(characteristics));
    }

    public WorkloadCharacteristicTranslation<T> orElse(T value) {
        otherwise = () -> value;
        return this;
    }

    public T translate(WorkloadCharacteristicSet characteristics) {
        for (Rule<T> rule : rules) {
            if (rule.condition.test(characteristics)) {
                return rule.result.get();
            }
        }
        return otherwise.get();
    }

    /**
     * The condition of a rule that is still waiting for its result.
     */
    public static final class Condition<T> {
        private final WorkloadCharacteristicTranslation<T> translation;
        private final Predicate<WorkloadCharacteristicSet> condition;

        private Condition(WorkloadCharacteristicTranslation<T> translation,
                Predicate<WorkloadCharacteristicSet> condition) {
            this.translation = translation;
            this.condition = condition;
        }

        public WorkloadCharacteristicTranslation<T> thenReturn(T value) {
            return thenReturn(() -> value);
        }

        /**
         * The value is fetched from the supplier on every match, so it may change after the rules are built.
         */
        public WorkloadCharacteristicTranslation<T> thenReturn(Supplier<T> value) {
            translation.rules.add(new Rule<>(condition, value));
            return translation;
        }

        public WorkloadCharacteristicTranslation<T> thenThrow(Supplier<? extends RuntimeException> exception) {
            return thenReturn(() -> {
                throw exception.get();
            });
        }
    }

    private static final class Rule<T> {
        private final Predicate<WorkloadCharacteristicSet> condition;
        private final Supplier<T> result;

        private Rule(Predicate<WorkloadCharacteristicSet> condition, Supplier<T> result) {
            this.condition = condition;
            this.result = result;
        }
    }
}
