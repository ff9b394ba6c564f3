package oracle.pgx.api.executionenvironment;

import oracle.pgx.config.AnalysisTaskConfig;
import oracle.pgx.config.EnterpriseSchedulerConfig;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.TaskPriority;
import oracle.pgx.config.UpdateConsistencyModel;

/**
 * The scheduler and update settings a session may override, each backed by a configuration field. Pool bound
 * fields are set per pool type; the others hold for the whole session.
 */
public enum ExecutionEnvironmentField {
    WEIGHT(AnalysisTaskConfig.Field.WEIGHT, Integer.class, true),
    PRIORITY(AnalysisTaskConfig.Field.PRIORITY, TaskPriority.class, true),
    MAX_THREADS(AnalysisTaskConfig.Field.MAX_THREADS, Integer.class, true),
    NUM_IO_THREADS_PER_TASK(EnterpriseSchedulerConfig.Field.NUM_IO_THREADS_PER_TASK, Integer.class, true),
    UPDATE_CONSISTENCY_MODEL(PgxConfig.Field.IN_PLACE_UPDATE_CONSISTENCY_MODEL, UpdateConsistencyModel.class, false);

    private final Enum<?> field;
    private final Class<?> type;
    private final boolean poolBound;

    ExecutionEnvironmentField(Enum<?> field, Class<?> type, boolean poolBound) {
        this.field = field;
        this.type = type;
        this.poolBound = poolBound;
    }

    public Enum<?> getField() {
        return field;
    }

    /**
     * @return the backing configuration field as a field of the given configuration
     * @throws ClassCastException if the field belongs to another configuration
     */
    public <E extends Enum<E>> E getField(Class<E> fieldClass) {
        return fieldClass.cast(field);
    }

    public boolean isPoolBound() {
        return poolBound;
    }

    /**
     * @throws IllegalArgumentException if the value is neither null (restore the default) nor of this field's type
     */
    public void checkType(Object value) {
        if (value != null && !type.isInstance(value)) {
            throw new IllegalArgumentException(
                    "value " + value + " of " + this + " must be of type " + type.getSimpleName());
        }
    }

    /**
     * Checks the type of the value and that a number is positive.
     *
     * @throws IllegalArgumentException if the value cannot be set for this field
     */
    public void verify(Object value) {
        checkType(value);
        if (value instanceof Integer && (Integer) value <= 0) {
            throw new IllegalArgumentException("value of " + this + " must be positive, got " + value);
        }
    }
}
