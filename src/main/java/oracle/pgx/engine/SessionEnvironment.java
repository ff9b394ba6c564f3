/*
 * Keeps one session's private copy of the scheduler settings: the analysis and fast-track analysis
 * task maps, the IO threads per task, the in-place update consistency model and optional workload
 * characteristics. The constructor seeds every value from the server configuration. update and get
 * send pool-bound fields to the per-pool state and the one non-pool-bound field to the consistency
 * model. A null value resets a field to its server default, and isDefaultFor compares the current
 * state with those defaults.
 */
package oracle.pgx.engine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.internal.characteristic.AccessCharacteristic;
import oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AnalysisTaskConfig;
import oracle.pgx.config.EnterpriseSchedulerConfig;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.SchedulerStrategy;
import oracle.pgx.config.UpdateConsistencyModel;

public class SessionEnvironment {

    /**
     * Matched against each characteristic's exact runtime class via getClass, so only these two
     * classes count as internal.
     */
    private static final Set<Class<? extends WorkloadCharacteristic>> INTERNAL_CHARACTERISTICS = new HashSet<>(
            Arrays.asList(TargetPoolCharacteristic.class, AccessCharacteristic.class));

    /**
     * Source of the defaults used when a field is reset with a null value and when isDefaultFor
     * compares values.
     */
    private final EnterpriseSchedulerConfig baseTaskConfig;
    /**
     * A HashMap copy of the base values, so session updates change this map and never the base
     * configuration's map.
     */
    private final Map<AnalysisTaskConfig.Field, Object> analysisTaskConfig;
    private final Map<AnalysisTaskConfig.Field, Object> fastAnalysisTaskConfig;
    private final PgxConfig pgxConfig;
    private final ErrorMessages.OptionalExceptionThrower exceptionThrower;

    /**
     * Session value for the IO pool; it starts at the base scheduler value.
     */
    private int ioThreadsPerTask;
    /**
     * Null means the user has set no characteristics; getWorkloadCharacteristics turns this into
     * an empty Optional.
     */
    private WorkloadCharacteristicSet workloadCharacteristics = null;
    private UpdateConsistencyModel updateConsistencyModel;

    /**
     * A session environment with the same initial values as the one used in the graph server.
     *
     * @param pgxConfig
     *      pgx configuration
     */
    public SessionEnvironment(PgxConfig pgxConfig) {
        this.pgxConfig = pgxConfig;
        // Decides whether assertNotFjPool only logs its message or throws it.
        exceptionThrower = ErrorMessages.getOptionalExceptionThrower(pgxConfig);
        baseTaskConfig = pgxConfig.getEnterpriseSchedulerConfig();
        analysisTaskConfig = new HashMap<>(baseTaskConfig.getAnalysisTaskConfig().getValues());
        fastAnalysisTaskConfig = new HashMap<>(baseTaskConfig.getFastAnalysisTaskConfig().getValues());
        ioThreadsPerTask = baseTaskConfig.getNumIoThreadsPerTask();
        updateConsistencyModel = pgxConfig.getInPlaceUpdateConsistencyModel();
    }

    /**
     * Check whether a {@link WorkloadCharacteristicSet} contains any {@link WorkloadCharacteristic}s that must not be set
     * by users.
     */
    public boolean usesInternalCharacteristics(WorkloadCharacteristicSet workloadCharacteristics) {
        // An empty set yields false, because anyMatch on an empty stream is false.
        return workloadCharacteristics.stream()
                .map(Object::getClass)
                .anyMatch(INTERNAL_CHARACTERISTICS::contains);
    }

    /**
     * Set the workload characteristics of the enterprise scheduler environment for this session. If an empty set of
     * workload characteristics is set, the characteristics of this session are cleared.
     *
     * @param workloadCharacteristics the set of workload characteristics.
     */
    public void setWorkloadCharacteristics(WorkloadCharacteristicSet workloadCharacteristics) {
        // An empty set clears the session value, and the restricted-class check only runs on
        // non-empty sets; a null argument fails here with a NullPointerException.
        if (workloadCharacteristics.isEmpty()) {
            this.workloadCharacteristics = null;
        } else {
            if (usesInternalCharacteristics(workloadCharacteristics)) {
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("RESTRICTED_CHARACTERISTICS", workloadCharacteristics));
            }
            // The caller's set is stored by reference, not copied.
            this.workloadCharacteristics = workloadCharacteristics;
        }
    }

    private void assertNotFjPool() {
        // Only the basic scheduler is rejected; the message names the scheduler key and the
        // enterprise scheduler value to switch to.
        if (pgxConfig.getScheduler() == SchedulerStrategy.BASIC_SCHEDULER) {
            exceptionThrower.logOrThrow(
                    "ENVIRONMENT_NOT_AVAILABLE_WITH_FJ_POOL",
                    PgxConfig.Field.SCHEDULER.toKey(),
                    SchedulerStrategy.ENTERPRISE_SCHEDULER.toKey()
            );
        }
    }

    private void assertAllowUpdateValues() {
        // Unlike assertNotFjPool, this always throws IllegalStateException when overriding is
        // disabled.
        if (!pgxConfig.isAllowOverrideSchedulingInformation()) {
            String key = PgxConfig.Field.ALLOW_OVERRIDE_SCHEDULING_INFORMATION.toKey();
            ErrorMessages.throwException(IllegalStateException::new, "OVERRIDING_ENVIRONMENT_NOT_ALLOWED", key);
        }
    }

    /**
     * Updates a configuration field.
     *
     * @param poolType
     *      pool type to which the new value must be bound, or {@code null} if the value is not pool-bound
     * @param field
     *      configuration field to change
     * @param value
     *      new value for the configuration field, or {@code null} to restore the default
     * @throws IllegalArgumentException
     *      if a non pool-bound field is not the in-place update consistency model
     * @throws IllegalStateException
     *      if overriding scheduling information is not allowed
     */
    public void update(PoolType poolType, ExecutionEnvironmentField field, Object value) {
        // The value is verified before any dispatch, so a bad value is rejected before the
        // permission and scheduler checks run.
        field.verify(value);
        if (field.isPoolBound()) {
            updatePoolBoundValue(poolType, field, value);
        } else {
            // The assertion only fires with assertions enabled; otherwise a pool type given for a
            // non-pool-bound field is ignored.
            assert poolType == null : poolType;
            updateNonPoolBoundValue(field, value);
        }
    }

    private void updatePoolBoundValue(PoolType poolType, ExecutionEnvironmentField field, Object value) {
        // Both checks run before the switch; a null poolType then fails in the switch with a
        // NullPointerException.
        assertAllowUpdateValues();
        assertNotFjPool();
        switch (poolType) {
            case ANALYSIS_POOL:
                updateCpuEnvironment(analysisTaskConfig, field, value, baseTaskConfig.getAnalysisTaskConfig().getValues());
                break;
            case FAST_TRACK_ANALYSIS_POOL:
                updateCpuEnvironment(
                        fastAnalysisTaskConfig,
                        field,
                        value,
                        baseTaskConfig.getFastAnalysisTaskConfig().getValues()
                );
                break;
            case IO_POOL:
                updateIoEnvironment(
                        field,
                        value,
                        baseTaskConfig.getNumIoThreadsPerTask()
                );
                break;
            default:
                // Reached only for a PoolType constant that has no case above.
                throw new IllegalArgumentException(poolType.toString());
        }
    }

    private void updateNonPoolBoundValue(ExecutionEnvironmentField field, Object value) {
        // The consistency model is the only field accepted without a pool; any other
        // non-pool-bound field is rejected.
        if (field.getField() != PgxConfig.Field.IN_PLACE_UPDATE_CONSISTENCY_MODEL) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("POOL_NULL_WITH_POOL_BOUND_FIELD", field.getField()));
        }
        // The type is checked first so that the cast below cannot fail on a wrongly typed non-null
        // value.
        field.checkType(value);
        updateConsistencyModel((UpdateConsistencyModel) value);
    }

    private void updateConsistencyModel(UpdateConsistencyModel value) {
        // A null value restores the server's configured model rather than storing null, so
        // getUpdateConsistencyModel only returns null if the server config does.
        updateConsistencyModel = value == null ? pgxConfig.getInPlaceUpdateConsistencyModel() : value;
    }

    private void updateIoEnvironment(ExecutionEnvironmentField field, Object value, int defaultValue) {
        EnterpriseSchedulerConfig.Field inputConfigField = field.getField(EnterpriseSchedulerConfig.Field.class);
        // The thread count is the only IO field handled, and this is only enforced when assertions
        // are enabled.
        assert inputConfigField == EnterpriseSchedulerConfig.Field.NUM_IO_THREADS_PER_TASK;
        if (value == null) {
            this.ioThreadsPerTask = defaultValue;
        } else {
            // The value is unboxed after field.verify has already run in update.
            this.ioThreadsPerTask = (Integer) value;
        }
    }

    private void updateCpuEnvironment(
            Map<AnalysisTaskConfig.Field, Object> taskConfigMap,
            ExecutionEnvironmentField field,
            Object value,
            Map<AnalysisTaskConfig.Field, Object> defaultValuesMap
    ) {
        AnalysisTaskConfig.Field cpuTaskConfigField = field.getField(AnalysisTaskConfig.Field.class);
        if (value == null) {
            // A null value copies the base value for that one key. For example, after a field is
            // set to 8, updating it with null puts the base value back, and isDefaultFor returns
            // true again if no other key differs.
            taskConfigMap.put(cpuTaskConfigField, defaultValuesMap.get(cpuTaskConfigField));
        } else {
            taskConfigMap.put(cpuTaskConfigField, value);
        }
    }

    /**
     * Returns the value of a configuration field.
     *
     * @param poolType
     *      pool type to which the fetched value belongs, {@code null} if the field is not pool-bound
     * @param field
     *      configuration field to fetch
     * @return
     *      value of the configuration field
     * @throws IllegalArgumentException
     *      if a non pool-bound field is not the in-place update consistency model
     * @throws IllegalStateException
     *      if overriding scheduling information is not allowed
     */
    public Object get(PoolType poolType, ExecutionEnvironmentField field) {
        // Unlike update, reading does not call field.verify.
        if (field.isPoolBound()) {
            return getPoolBoundValue(poolType, field);
        } else {
            assert poolType == null : poolType;
            return getNonPoolBoundValue(field);
        }
    }

    private Object getPoolBoundValue(PoolType poolType, ExecutionEnvironmentField field) {
        // Reading a pool-bound value needs the same two conditions as writing one: a non-basic
        // scheduler and overriding allowed.
        assertNotFjPool();
        assertAllowUpdateValues();
        switch (poolType) {
            case ANALYSIS_POOL:
                return analysisTaskConfig.get(field.getField(AnalysisTaskConfig.Field.class));
            case FAST_TRACK_ANALYSIS_POOL:
                return fastAnalysisTaskConfig.get(field.getField(AnalysisTaskConfig.Field.class));
            case IO_POOL:
                return getIoEnvironment(field);
            default:
                throw new IllegalArgumentException(poolType.toString());
        }
    }

    private Object getNonPoolBoundValue(ExecutionEnvironmentField field) {
        if (field.getField() != PgxConfig.Field.IN_PLACE_UPDATE_CONSISTENCY_MODEL) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("POOL_NULL_WITH_POOL_BOUND_FIELD", field.getField()));
        }

        // Returns the session value, which the constructor seeds and which a null update resets to
        // the server default.
        return updateConsistencyModel;
    }

    private Object getIoEnvironment(ExecutionEnvironmentField field) {
        EnterpriseSchedulerConfig.Field inputConfigField = field.getField(EnterpriseSchedulerConfig.Field.class);
        assert inputConfigField == EnterpriseSchedulerConfig.Field.NUM_IO_THREADS_PER_TASK;
        return this.ioThreadsPerTask;
    }

    /**
     * Checks if the configuration of a given pool type still has its default values.
     *
     * @param poolType
     *      pool type to check the values for
     * @return
     *      {@code true} if the pool configuration has its default values, {@code false} otherwise
     */
    public boolean isDefaultFor(PoolType poolType) {
        switch (poolType) {
            case ANALYSIS_POOL:
                // Map equality compares every key and value, so a single overridden field makes
                // this false even if the pool was used elsewhere.
                return Objects.equals(analysisTaskConfig, baseTaskConfig.getAnalysisTaskConfig().getValues());
            case FAST_TRACK_ANALYSIS_POOL:
                return Objects.equals(
                fastAnalysisTaskConfig,
                baseTaskConfig.getFastAnalysisTaskConfig().getValues()
                );
            case IO_POOL:
                // The int is boxed and compared by value with the base thread count.
                return Objects.equals(ioThreadsPerTask, baseTaskConfig.getNumIoThreadsPerTask());
            default:
                throw new IllegalArgumentException(poolType.toString());
        }
    }

    public Map<AnalysisTaskConfig.Field, Object> getAnalysisTaskConfig() {
        // Returns a read-only view, so callers see later updates but cannot write through it.
        return Collections.unmodifiableMap(analysisTaskConfig);
    }

    public Map<AnalysisTaskConfig.Field, Object> getFastAnalysisTaskConfig() {
        return Collections.unmodifiableMap(fastAnalysisTaskConfig);
    }

    public Integer getIoThreadsPerTask() {
        return ioThreadsPerTask;
    }

    /**
     * @return the workload characteristics for this session or an empty {@link Optional} if they haven't been set by the user.
     */
    public Optional<WorkloadCharacteristicSet> getWorkloadCharacteristics() {
        // Empty when no characteristics were set, or when an empty set cleared them.
        return Optional.ofNullable(workloadCharacteristics);
    }

    public UpdateConsistencyModel getUpdateConsistencyModel() {
        return updateConsistencyModel;
    }

}
