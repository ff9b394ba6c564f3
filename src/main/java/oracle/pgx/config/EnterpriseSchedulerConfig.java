/*
 * Holds two nested task-class configurations plus IO thread limits. A nested JSON object is parsed
 * by AnalysisTaskConfig's own JsonNode constructor.
 */
package oracle.pgx.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Settings of the enterprise scheduler: the analysis and fast analysis task classes and the IO tasks.
 */
public final class EnterpriseSchedulerConfig extends AbstractConfig<EnterpriseSchedulerConfig.Field> {

    public enum Field implements ConfigField {
        ANALYSIS_TASK_CONFIG(AnalysisTaskConfig.class, (Supplier<?>) AnalysisTaskConfig::new),
        /**
         * The casts give each lambda a Supplier target type, so every config gets its own nested
         * instance. A partial JSON object does not start from this default:
         * {"fast_analysis_task_config": {"max_threads": 2}} gets the WEIGHT and PRIORITY defaults
         * of AnalysisTaskConfig (MEDIUM priority), not weight 1 and HIGH.
         */
        FAST_ANALYSIS_TASK_CONFIG(AnalysisTaskConfig.class, (Supplier<?>) () -> new AnalysisTaskConfig(Map.of(
                AnalysisTaskConfig.Field.WEIGHT, 1, AnalysisTaskConfig.Field.PRIORITY, TaskPriority.HIGH))),
        NUM_IO_THREADS_PER_TASK(Integer.class, PgxConfig.NUM_CPUS),
        MAX_NUM_CONCURRENT_IO_TASKS(Integer.class, 3);

        private final Spec spec;

        Field(Class<?> type, Object defaultVal) {
            spec = new Spec(type, defaultVal);
        }

        @Override
        public Spec spec() {
            return spec;
        }
    }

    public EnterpriseSchedulerConfig() {
        super(Field.class, Collections.emptyMap());
    }

    EnterpriseSchedulerConfig(JsonNode json) {
        super(Field.class, json);
    }

    public AnalysisTaskConfig getAnalysisTaskConfig() {
        return get(Field.ANALYSIS_TASK_CONFIG);
    }

    public AnalysisTaskConfig getFastAnalysisTaskConfig() {
        return get(Field.FAST_ANALYSIS_TASK_CONFIG);
    }

    /**
     * Returned boxed, so a value set to null is passed on as null.
     */
    public Integer getNumIoThreadsPerTask() {
        return get(Field.NUM_IO_THREADS_PER_TASK);
    }

    public Integer getMaxNumConcurrentIoTasks() {
        return get(Field.MAX_NUM_CONCURRENT_IO_TASKS);
    }
}
