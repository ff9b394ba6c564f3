/*
 * Maps each engine setting to a Field constant that carries its Java type and default, reads the
 * values from one JSON object through AbstractConfig, and exposes them through typed getters.
 * getInstance parses the stream. When a parent folder is given, the constructor then rewrites
 * every graph path and every preload graph path against that folder, after the base class has
 * filled the values. getRuntimeConfig bundles the parallelism, off-heap size and allocator into
 * one object for the runtime.
 */
package oracle.pgx.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The engine configuration, read from a JSON object whose keys are the lower-case names of {@link Field}. The empty
 * object gives the defaults.
 */
public final class PgxConfig extends AbstractConfig<PgxConfig.Field> {

    /**
     * Read once, when the class is initialised, and used as the PARALLELISM default: on a JVM that
     * sees 8 processors, parallelism is 8 unless the JSON sets it.
     */
    static final int NUM_CPUS = Runtime.getRuntime().availableProcessors();

    /**
     * Each constant's Spec holds the type a JSON value must have and the default used when its key
     * is absent.
     */
    public enum Field implements ConfigField {
        ALLOW_IDLE_TIMEOUT_OVERWRITE(Boolean.class, true),
        ALLOW_OVERRIDE_SCHEDULING_INFORMATION(Boolean.class, true),
        ALLOW_TASK_TIMEOUT_OVERWRITE(Boolean.class, true),
        ALLOW_USER_AUTO_REFRESH(Boolean.class, false),
        /**
         * The cast gives the method reference a functional target type, because the constructor
         * parameter is a plain Object.
         */
        BASIC_SCHEDULER_CONFIG(BasicSchedulerConfig.class, (Supplier<?>) BasicSchedulerConfig::new),
        CC(String.class, "gcc"),
        CFLAGS(String.class, ""),
        ENABLE_GM_COMPILER(Boolean.class, true),
        ENABLE_SHUTDOWN_CLEANUP_HOOK(Boolean.class, true),
        ENTERPRISE_SCHEDULER_CONFIG(EnterpriseSchedulerConfig.class, (Supplier<?>) EnterpriseSchedulerConfig::new),
        GRAPH_ALGORITHM_LANGUAGE(Compiler.class, Compiler.JAVA),
        /**
         * Declared as String[] for the JSON value but read back through getGraphs as a List; the
         * default is an empty list.
         */
        GRAPHS(String[].class, Collections.emptyList()),
        IN_PLACE_UPDATE_CONSISTENCY_MODEL(UpdateConsistencyModel.class, UpdateConsistencyModel.ALLOW_INCONSISTENCIES),
        INIT_PGQL_ON_STARTUP(Boolean.class, true),
        LAUNCH_WATCHDOGS(Boolean.class, true),
        LFLAGS(String.class, ""),
        MAX_ACTIVE_SESSIONS(Integer.class, 1024),
        /** in megabytes; defaults to the maximum heap size */
        MAX_OFF_HEAP_SIZE(Integer.class, (int) (Runtime.getRuntime().maxMemory() >> 20)),
        /** a negative value means no limit */
        MAX_QUEUE_SIZE_PER_SESSION(Integer.class, -1),
        /** 0 or less means no limit */
        MAX_SNAPSHOT_COUNT(Integer.class, 0),
        MEMORY_ALLOCATOR(MemoryAllocationStrategy.class, MemoryAllocationStrategy.BASIC_ALLOCATOR),
        /** in seconds */
        MEMORY_CLEANUP_INTERVAL(Integer.class, 600),
        PARALLELISM(Integer.class, NUM_CPUS),
        PATTERN_MATCHING_SEMANTIC(PatternMatchingSemantic.class, PatternMatchingSemantic.HOMOMORPHISM),
        PRELOAD_GRAPHS(PreloadGraphConfig[].class, Collections.emptyList()),
        /** share of the on- and off-heap memory in use above which unused graphs are freed */
        RELEASE_MEMORY_THRESHOLD(Double.class, 0.85),
        /**
         * Chooses between the two scheduler settings objects above; each of them has its own
         * default, whichever scheduler is selected.
         */
        SCHEDULER(SchedulerStrategy.class, SchedulerStrategy.BASIC_SCHEDULER),
        /** 0 or less means sessions never time out */
        SESSION_IDLE_TIMEOUT_SECS(Integer.class, 14400),
        /** 0 or less means tasks never time out */
        SESSION_TASK_TIMEOUT_SECS(Integer.class, 0),
        STRICT_MODE(Boolean.class, true),
        /**
         * Taken from the java.io.tmpdir system property when the enum is initialised, so changing
         * that property later does not change the default.
         */
        TMP_DIR(String.class, System.getProperty("java.io.tmpdir")),
        /** folder of the JSON files declaring user-defined functions; none if null */
        UDF_CONFIG_DIRECTORY(String.class, null),
        USE_MEMORY_MAPPER_FOR_STORING_PGB(Boolean.class, false),
        USE_NATIVE_ANALYSIS(Boolean.class, false),
        USE_NATIVE_LOADERS(Boolean.class, false);

        private final Spec spec;

        /**
         * Keeps each constant's type and default together in one Spec, exposed through spec().
         */
        Field(Class<?> type, Object defaultVal) {
            spec = new Spec(type, defaultVal);
        }

        @Override
        public Spec spec() {
            return spec;
        }
    }

    /**
     * The base constructor fills the values first, so getGraphs and getPreloadGraphs here already
     * return parsed entries or their empty-list defaults. With a null parentPath, nothing is
     * rewritten.
     */
    private PgxConfig(JsonNode json, String parentPath) {
        super(Field.class, json);
        if (parentPath != null) {
            Path dir = Paths.get(parentPath);
            List<String> graphs = getGraphs();
            // A new list replaces the stored one. A null entry stays null. Path.resolve keeps an
            // absolute path and joins a relative one: with folder /etc/pgx, the entry
            // graphs/a.json becomes /etc/pgx/graphs/a.json.
            getValues().put(Field.GRAPHS, graphs.stream()
                    .map(path -> path == null ? null : dir.resolve(path).toString())
                    .collect(Collectors.toList()));
            getValues().put(Field.PRELOAD_GRAPHS, getPreloadGraphs().stream()
                    .map(preload -> {
                        // Copies the entry's values into a new map and builds a new
                        // PreloadGraphConfig, so the parsed entry itself is not altered. NAME and
                        // PUBLISH carry over unchanged, and PATH is rewritten only when it is set.
                        Map<PreloadGraphConfig.Field, Object> values = new EnumMap<>(preload.getValues());
                        if (preload.getPath() != null) {
                            values.put(PreloadGraphConfig.Field.PATH, dir.resolve(preload.getPath()).toString());
                        }
                        return new PreloadGraphConfig(values);
                    })
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Reads a configuration from JSON.
     *
     * @param is the JSON object
     * @param parentPath folder that relative graph config paths are resolved against, or null to keep them as given
     * @return the configuration
     * @throws IOException if the stream is no JSON
     * @throws IllegalArgumentException on an unknown key or a value of the wrong type
     */
    public static PgxConfig getInstance(InputStream is, String parentPath) throws IOException {
        // readTree parses the whole stream into a tree before the constructor checks keys and
        // types.
        return new PgxConfig(MAPPER.readTree(is), parentPath);
    }

    public RuntimeConfig getRuntimeConfig() {
        // Builds a new snapshot on each call; PARALLELISM is read through get directly, while the
        // other two values go through their getters.
        return new RuntimeConfig(get(Field.PARALLELISM), getMaxOffHeapSize(), getMemoryAllocator());
    }

    public List<String> getGraphs() {
        return get(Field.GRAPHS);
    }

    public List<PreloadGraphConfig> getPreloadGraphs() {
        return get(Field.PRELOAD_GRAPHS);
    }

    public String getTmpDir() {
        return get(Field.TMP_DIR);
    }

    public String getUdfConfigDirectory() {
        return get(Field.UDF_CONFIG_DIRECTORY);
    }

    public SchedulerStrategy getScheduler() {
        return get(Field.SCHEDULER);
    }

    public BasicSchedulerConfig getBasicSchedulerConfig() {
        return get(Field.BASIC_SCHEDULER_CONFIG);
    }

    public EnterpriseSchedulerConfig getEnterpriseSchedulerConfig() {
        return get(Field.ENTERPRISE_SCHEDULER_CONFIG);
    }

    public MemoryAllocationStrategy getMemoryAllocator() {
        return get(Field.MEMORY_ALLOCATOR);
    }

    public Compiler getGraphAlgorithmLanguage() {
        return get(Field.GRAPH_ALGORITHM_LANGUAGE);
    }

    public UpdateConsistencyModel getInPlaceUpdateConsistencyModel() {
        return get(Field.IN_PLACE_UPDATE_CONSISTENCY_MODEL);
    }

    public PatternMatchingSemantic getPatternMatchingSemantic() {
        return get(Field.PATTERN_MATCHING_SEMANTIC);
    }

    /**
     * The int, double and boolean getters unbox the stored value. getSessionIdleTimeoutSecs,
     * getSessionTaskTimeoutSecs and the two timeout-overwrite flags instead return the boxed
     * object as stored.
     */
    public int getMaxActiveSessions() {
        return get(Field.MAX_ACTIVE_SESSIONS);
    }

    public int getMaxOffHeapSize() {
        return get(Field.MAX_OFF_HEAP_SIZE);
    }

    public int getMaxQueueSizePerSession() {
        return get(Field.MAX_QUEUE_SIZE_PER_SESSION);
    }

    public int getMaxSnapshotCount() {
        return get(Field.MAX_SNAPSHOT_COUNT);
    }

    public int getMemoryCleanupInterval() {
        return get(Field.MEMORY_CLEANUP_INTERVAL);
    }

    public double getReleaseMemoryThreshold() {
        return get(Field.RELEASE_MEMORY_THRESHOLD);
    }

    /**
     * A value of 0 or less disables the idle timeout; the default of 14400 s is four hours.
     */
    public Integer getSessionIdleTimeoutSecs() {
        return get(Field.SESSION_IDLE_TIMEOUT_SECS);
    }

    public Integer getSessionTaskTimeoutSecs() {
        return get(Field.SESSION_TASK_TIMEOUT_SECS);
    }

    public Boolean isAllowIdleTimeoutOverwrite() {
        return get(Field.ALLOW_IDLE_TIMEOUT_OVERWRITE);
    }

    public Boolean isAllowTaskTimeoutOverwrite() {
        return get(Field.ALLOW_TASK_TIMEOUT_OVERWRITE);
    }

    public boolean isAllowOverrideSchedulingInformation() {
        return get(Field.ALLOW_OVERRIDE_SCHEDULING_INFORMATION);
    }

    public boolean isAllowUserAutoRefresh() {
        return get(Field.ALLOW_USER_AUTO_REFRESH);
    }

    public boolean isEnableGmCompiler() {
        return get(Field.ENABLE_GM_COMPILER);
    }

    public boolean isEnableShutdownCleanupHook() {
        return get(Field.ENABLE_SHUTDOWN_CLEANUP_HOOK);
    }

    public boolean isInitPgqlOnStartup() {
        return get(Field.INIT_PGQL_ON_STARTUP);
    }

    public boolean isLaunchWatchdogs() {
        return get(Field.LAUNCH_WATCHDOGS);
    }

    public boolean isStrictMode() {
        return get(Field.STRICT_MODE);
    }

    /**
     * This flag and the two native flags below default to false, so memory-mapped PGB storage,
     * native analysis and native loaders stay off unless the JSON switches them on.
     */
    public boolean useMemoryMapperForStoringPgb() {
        return get(Field.USE_MEMORY_MAPPER_FOR_STORING_PGB);
    }

    public boolean useNativeAnalysis() {
        return get(Field.USE_NATIVE_ANALYSIS);
    }

    public boolean useNativeLoaders() {
        return get(Field.USE_NATIVE_LOADERS);
    }
}
