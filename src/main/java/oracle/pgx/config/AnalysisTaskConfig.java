/*
 * Holds the weight, priority and thread limit of one class of tasks; fields not given take their
 * defaults.
 */
package oracle.pgx.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Map;

/**
 * Scheduling of a class of analysis tasks under the enterprise scheduler.
 */
public final class AnalysisTaskConfig extends AbstractConfig<AnalysisTaskConfig.Field> {

    /**
     * JSON keys are weight, priority and max_threads, and priority accepts constant names in any
     * case.
     */
    public enum Field implements ConfigField {
        WEIGHT(Integer.class, PgxConfig.NUM_CPUS),
        PRIORITY(TaskPriority.class, TaskPriority.MEDIUM),
        MAX_THREADS(Integer.class, PgxConfig.NUM_CPUS);

        private final Spec spec;

        Field(Class<?> type, Object defaultVal) {
            spec = new Spec(type, defaultVal);
        }

        @Override
        public Spec spec() {
            return spec;
        }
    }

    public AnalysisTaskConfig() {
        this(Collections.emptyMap());
    }

    public AnalysisTaskConfig(Map<Field, ?> values) {
        super(Field.class, values);
    }

    /**
     * Called reflectively when a nested JSON object is parsed.
     */
    AnalysisTaskConfig(JsonNode json) {
        super(Field.class, json);
    }
}
