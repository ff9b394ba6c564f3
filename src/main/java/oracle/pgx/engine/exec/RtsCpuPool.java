/*
 * Maps CPU-bound analysis tasks to RTS CPU scheduling classes. The constructor builds four classes
 * once from the scheduler config's analysis and fast-analysis task values, and a translation table
 * picks one of them from a task's workload characteristics. When a session's environment is not
 * the default for the chosen legacy pool, RtsPool calls getSchedulingClassFromEnvironment instead,
 * and a fresh class is built from that session's config. The superclass gets a null default class,
 * so getDefaultSchedulingClass is overridden to return the analysis class.
 */
package oracle.pgx.engine.exec;

import com.oracle.rts.CPUSchedulingClass;
import com.oracle.rts.CPUSchedulingClassBuilder;
import com.oracle.rts.SchedulingCap;
import com.oracle.rts.SchedulingClass;

import java.util.Map;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.characteristic.DurationCharacteristic;
import oracle.pgx.api.internal.characteristic.ParallelismCharacteristic;
import oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicTranslation;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AnalysisTaskConfig;
import oracle.pgx.config.EnterpriseSchedulerConfig;
import oracle.pgx.config.TaskPriority;
import oracle.pgx.engine.SessionEnvironment;

class RtsCpuPool extends RtsPool {

    private final CPUSchedulingClass defaultAnalysisClass;
    private final CPUSchedulingClass defaultSequentialAnalysisClass;
    private final CPUSchedulingClass defaultLongRunningAnalysisClass;
    private final CPUSchedulingClass defaultFastAnalysisClass;

    private final WorkloadCharacteristicTranslation<CPUSchedulingClass> characteristicsToSchedulingClass;

    RtsCpuPool(EnterpriseSchedulerConfig enterpriseSchedulerConfig, ErrorMessages.OptionalExceptionThrower thrower) {
        // The default class cannot be passed up because the fields below are built only after the
        // super call, so the superclass keeps null and this class overrides
        // getDefaultSchedulingClass.
        super(PoolType.ANALYSIS_POOL, null, thrower);
        Map<AnalysisTaskConfig.Field, Object> analysisTaskConfigValues =
            enterpriseSchedulerConfig.getAnalysisTaskConfig().getValues();
        Map<AnalysisTaskConfig.Field, Object> fastAnalysisTaskConfigValues =
            enterpriseSchedulerConfig.getFastAnalysisTaskConfig().getValues();
        defaultAnalysisClass = createAnalysisSchedulingClass("analysis", analysisTaskConfigValues);
        defaultFastAnalysisClass = createAnalysisSchedulingClass("fast-analysis", fastAnalysisTaskConfigValues);
        // Takes weight and priority from the fast-analysis config but replaces its cap with a
        // single slot, so RtsTask reports a parallelism of 1 for sequential work.
        defaultSequentialAnalysisClass = getCpuSchedulingClassBuilder("seq-analysis", fastAnalysisTaskConfigValues)
                .setSchedulingCap(new SchedulingCap("seq-analysis", 1))
                .build();
        // Keeps the analysis weight and thread cap but overrides the configured priority with LOW.
        defaultLongRunningAnalysisClass = getCpuSchedulingClassBuilder("long-analysis", analysisTaskConfigValues)
                .setPriority(TaskPriority.LOW.getPriorityValue())
                .build();

        // Example: {CPU_BOUND, PARALLEL, VERY_LONG_RUNNING} gets the long-running class, and
        // {CPU_BOUND, SEQUENTIAL} gets the sequential class. A set that fits none of the listed
        // cases, such as {CPU_BOUND, PARALLEL} with no duration, falls to orElse and gets the
        // analysis class. An IO_BOUND set raises IllegalStateException here, because such tasks
        // belong to the IO pool.
        characteristicsToSchedulingClass = new WorkloadCharacteristicTranslation<CPUSchedulingClass>()
                .ifContainsAll(TargetPoolCharacteristic.CPU_BOUND, ParallelismCharacteristic.PARALLEL,
                        DurationCharacteristic.LONG_RUNNING).thenReturn(defaultAnalysisClass)
                .ifContainsAll(TargetPoolCharacteristic.CPU_BOUND, ParallelismCharacteristic.PARALLEL,
                        DurationCharacteristic.VERY_LONG_RUNNING).thenReturn(defaultLongRunningAnalysisClass)
                .ifContainsAll(TargetPoolCharacteristic.CPU_BOUND, ParallelismCharacteristic.SEQUENTIAL)
                        .thenReturn(defaultSequentialAnalysisClass)
                .ifContainsAll(TargetPoolCharacteristic.CPU_BOUND, DurationCharacteristic.INTERACTIVE)
                        .thenReturn(defaultFastAnalysisClass)
                .ifIs(TargetPoolCharacteristic.IO_BOUND).thenThrow(IllegalStateException::new)
                .orElse(defaultAnalysisClass);
    }

    /**
     * Builds a class straight from the config values, with no overrides.
     */
    private static CPUSchedulingClass createAnalysisSchedulingClass(String name, Map<AnalysisTaskConfig.Field, Object> taskConfigValues) {
        CPUSchedulingClassBuilder cpuSchedulingClassBuilder = getCpuSchedulingClassBuilder(name, taskConfigValues);
        return cpuSchedulingClassBuilder.build();
    }

    /**
     * Casts the map entries directly, so a value of the wrong type raises ClassCastException, and
     * a missing PRIORITY makes priority.getPriorityValue() throw NullPointerException. The cap
     * takes the class name and MAX_THREADS slots. The builder is returned unbuilt so callers can
     * override fields before build().
     */
    private static CPUSchedulingClassBuilder getCpuSchedulingClassBuilder(String name, Map<AnalysisTaskConfig.Field, Object> taskConfigValues) {
        Integer weight = (Integer) taskConfigValues.get(AnalysisTaskConfig.Field.WEIGHT);
        TaskPriority priority = (TaskPriority) taskConfigValues.get(AnalysisTaskConfig.Field.PRIORITY);
        Integer maxThreads = (Integer) taskConfigValues.get(AnalysisTaskConfig.Field.MAX_THREADS);
        SchedulingCap cap = new SchedulingCap(name, maxThreads);

        return new CPUSchedulingClassBuilder(name)
                .setWeight(weight)
                .setPriority(priority.getPriorityValue())
                .setSchedulingCap(cap);
    }

    /**
     * The CPU pool never reports itself busy, whatever the number of attached sessions.
     */
    @Override
    public boolean isBusy() {
        return false;
    }

    public CPUSchedulingClass getDefaultAnalysisClass() {
        return defaultAnalysisClass;
    }

    public CPUSchedulingClass getDefaultFastAnalysisClass() {
        return defaultFastAnalysisClass;
    }

    public CPUSchedulingClass getDefaultSequentialAnalysisClass() {
        return defaultSequentialAnalysisClass;
    }

    public CPUSchedulingClass getDefaultLongRunningAnalysisClass() {
        return defaultLongRunningAnalysisClass;
    }

    /**
     * Decides which session-environment config RtsPool compares against. Example: {CPU_BOUND,
     * SEQUENTIAL} gives FAST_TRACK_ANALYSIS_POOL, and {CPU_BOUND, PARALLEL, LONG_RUNNING} gives
     * ANALYSIS_POOL.
     */
    @Override
    protected PoolType getLegacyTargetPool(WorkloadCharacteristicSet workloadCharacteristics) {
        if (!workloadCharacteristics.contains(DurationCharacteristic.INTERACTIVE)
                && !workloadCharacteristics.contains(ParallelismCharacteristic.SEQUENTIAL)) {
            return PoolType.ANALYSIS_POOL;
        }
        return PoolType.FAST_TRACK_ANALYSIS_POOL;
    }

    @Override
    protected SchedulingClass getSchedulingClassFromCharacteristics(WorkloadCharacteristicSet workloadCharacteristics) {
        return characteristicsToSchedulingClass.translate(workloadCharacteristics);
    }

    @Override
    public CPUSchedulingClass getDefaultSchedulingClass() {
        return defaultAnalysisClass;
    }

    /**
     * A new class is built on every call and never cached. The two analysis pool types use the
     * session's analysis and fast-analysis configs. Any other pool type throws
     * IllegalArgumentException carrying the type's name.
     */
    @Override
    protected SchedulingClass getSchedulingClassFromEnvironment(PoolType poolType, SessionEnvironment sessionEnvironment) {
        switch (poolType) {
            case ANALYSIS_POOL:
                LOG.debug("Analysis env: {}", sessionEnvironment.getAnalysisTaskConfig());
                return createAnalysisSchedulingClass("analysis-env", sessionEnvironment.getAnalysisTaskConfig());
            case FAST_TRACK_ANALYSIS_POOL:
                LOG.debug("Fast analysis env: {}", sessionEnvironment.getFastAnalysisTaskConfig());
                return createAnalysisSchedulingClass("fast_analysis-env", sessionEnvironment.getFastAnalysisTaskConfig());
            default:
                throw new IllegalArgumentException(poolType.toString());
        }
    }
}
