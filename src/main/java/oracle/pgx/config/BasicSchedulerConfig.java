/*
 * Holds the worker counts of three pools as a map-backed configuration, in which each field not
 * named in the JSON keeps its default.
 */
package oracle.pgx.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

/**
 * Worker counts of the fork-join pools of the basic scheduler.
 */
public final class BasicSchedulerConfig extends AbstractConfig<BasicSchedulerConfig.Field> {

    /**
     * Keys are num_workers_analysis, num_workers_fast_track_analysis and num_workers_io, and each
     * accepts only integral numbers in int range.
     */
    public enum Field implements ConfigField {
        NUM_WORKERS_ANALYSIS(Integer.class, PgxConfig.NUM_CPUS),
        NUM_WORKERS_FAST_TRACK_ANALYSIS(Integer.class, 1),
        NUM_WORKERS_IO(Integer.class, PgxConfig.NUM_CPUS);

        private final Spec spec;

        Field(Class<?> type, Object defaultVal) {
            spec = new Spec(type, defaultVal);
        }

        @Override
        public Spec spec() {
            return spec;
        }
    }

    public BasicSchedulerConfig() {
        super(Field.class, Collections.emptyMap());
    }

    BasicSchedulerConfig(JsonNode json) {
        super(Field.class, json);
    }

    /**
     * get is inferred as Integer here, and the result is unboxed to int.
     */
    public int getNumWorkersAnalysis() {
        return get(Field.NUM_WORKERS_ANALYSIS);
    }

    public int getNumWorkersFastTrackAnalysis() {
        return get(Field.NUM_WORKERS_FAST_TRACK_ANALYSIS);
    }

    public int getNumWorkersIo() {
        return get(Field.NUM_WORKERS_IO);
    }
}
