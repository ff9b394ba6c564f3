/*
 * Assigns every kind of engine task a fixed set of workload characteristics that describe how and
 * where it runs, such as the target pool, whether it runs on the caller thread, and whether it
 * only reads or also writes. Most constants name a preset, sometimes followed by extra
 * characteristics, and the preset constructor merges the two through buildCharacteristics.
 * RUN_ANALYSIS instead lists bare characteristics, which go straight into a set. Both paths end in
 * the set constructor, which stores the set and fills in a read-write access characteristic when
 * none was given. Callers read the stored set or only its access part through the two getters.
 */
package oracle.pgx.engine.exec;

import static oracle.pgx.api.internal.characteristic.AccessCharacteristic.READ_ONLY;
import static oracle.pgx.api.internal.characteristic.DurationCharacteristic.LONG_RUNNING;
import static oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic.CPU_BOUND;
import static oracle.pgx.engine.exec.InternalWorkloadCharacteristicPreset.CALLER_THREAD;
import static oracle.pgx.engine.exec.InternalWorkloadCharacteristicPreset.FAST_CPU_BOUND;
import static oracle.pgx.engine.exec.InternalWorkloadCharacteristicPreset.PARALLEL_CPU_BOUND;
import static oracle.pgx.engine.exec.InternalWorkloadCharacteristicPreset.PARALLEL_IO;
import static oracle.pgx.engine.exec.InternalWorkloadCharacteristicPreset.SEQUENTIAL_IO;
import static oracle.pgx.engine.exec.InternalWorkloadCharacteristicPreset.SERVER;

import oracle.pgx.api.internal.characteristic.AccessCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicPreset;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;

/**
 * This enum specifies each type of task together with its workload characteristics.
 */

// CHECKSTYLE:OFF
public enum TaskType {
    /**
     * Server-preset tasks pass no extra characteristics, so each keeps the preset's set as is,
     * plus read-write access unless the preset already supplies an access characteristic.
     */
    CREATE_SESSION(SERVER),
    DESTROY_SESSION(SERVER),
    MEMORY_CLEANUP(SERVER),
    FRAME_CACHE_LOOKUP(SERVER),
    FRAME_CACHE_UPDATE(SERVER),
    DESTROY_FRAME(SERVER),
    DESTROY_MLMODEL(SERVER),
    DESTROY_GRAPH(SERVER),
    PIN_GRAPH_CHECK_CACHE(SERVER),
    PIN_GRAPH_UPDATE_CACHE(SERVER),
    CREATE_LISTENERS(SERVER),
    LOAD_GRAPH_FIND_LATEST(SERVER),
    LOAD_GRAPH_UPDATE_CACHE(SERVER),
    LOAD_GRAPH_ROLLBACK(SERVER),
    REFRESH_GRAPH_LOOKUP_CACHE(SERVER),
    REFRESH_GRAPH_UPDATE_CACHE(SERVER),
    CHECKOUT_GRAPH_LOOKUP_CACHE(SERVER),
    CHECKOUT_CHECK_UPDATE_CACHE(SERVER),
    CHECKOUT_GRAPH(SERVER),
    GET_SNAPSHOT(SERVER),
    GET_AVAILABLE_SNAPSHOTS(SERVER),
    ROLLBACK(SERVER),
    DESTROY_PROPERTY(SERVER),
    DESTROY_ANALYSIS(SERVER),
    GET_GRAPH_RESULT(SERVER),
    CREATE_ML_MODEL(SERVER),
    GET_ML_MODEL(SERVER),
    GET_GRAPHS(SERVER),
    GET_ENVIRONMENT(SERVER),
    SET_ENVIRONMENT(SERVER),
    ENGINE_STARTUP(SERVER),
    PUBLISH_GRAPH(SERVER),
    IS_GRAPH_PUBLISHED(SERVER),
    PUBLISH_GRAPH_PROPERTY(SERVER),
    RENAME_GRAPH(SERVER),
    ADD_GLOBAL_GRAPH(SERVER),
    /**
     * Adding READ_ONLY here stops the set constructor from applying its read-write default,
     * because the combined set already carries an access characteristic.
     */
    COLLECT_IN_PLACE_UPDATE_GRAPHS(CALLER_THREAD, READ_ONLY),
    LOCK_GRAPH_FOR_ANALYSIS(SERVER),
    UNLOCK_GRAPH_FOR_ANALYSIS(SERVER),

    EXTRACT_PGQL_GRAPH_NAMES(SEQUENTIAL_IO, READ_ONLY),
    LOAD_GRAPH_PARSE_CONFIG(SEQUENTIAL_IO, READ_ONLY),

    /**
     * Bulk graph, frame and delta transfers use the parallel IO preset, while the smaller config
     * and name lookups above use the sequential IO preset.
     */
    READ_GRAPH(PARALLEL_IO),
    READ_FRAME(PARALLEL_IO),
    DESCRIBE_GRAPH(PARALLEL_IO, READ_ONLY),
    EMPOWER(PARALLEL_CPU_BOUND),
    READ_PINNED_GRAPH(PARALLEL_IO),
    REFRESH_GRAPH(PARALLEL_IO),

    CHECKOUT_CHECK_FRESHNESS(SEQUENTIAL_IO, READ_ONLY),
    STORE_GRAPH(PARALLEL_IO),
    STORE_FRAME(PARALLEL_IO),
    FETCH_DELTAS(PARALLEL_IO),

    LOAD_ML_MODEL(PARALLEL_IO),
    STORE_ML_MODEL(PARALLEL_IO),

    /**
     * Scalar, property, collection, map and proxy operations run on the caller thread; those
     * tagged READ_ONLY are marked as only reading, and the rest fall back to read-write.
     */
    CREATE_SCALAR(CALLER_THREAD),
    GET_SCALAR_VALUE(CALLER_THREAD, READ_ONLY),
    SET_SCALAR_VALUE(CALLER_THREAD),
    DESTROY_SCALAR(CALLER_THREAD),

    CREATE_PROPERTY(CALLER_THREAD),
    RENAME_PROPERTY(CALLER_THREAD),
    GET_RANDOM_ENTITY(CALLER_THREAD, READ_ONLY),
    GET_NEIGHBORS_NODES(CALLER_THREAD, READ_ONLY),
    GET_EDGES(CALLER_THREAD, READ_ONLY),
    EXISTS(CALLER_THREAD, READ_ONLY),
    GET_ENTITY(CALLER_THREAD, READ_ONLY),
    GET_PROPERTY_VALUE(CALLER_THREAD, READ_ONLY),
    EXPORT_PROPERTY(PARALLEL_IO),
    IS_PROPERTY_PUBLISHED(CALLER_THREAD, READ_ONLY),

    GET_VERTEX_LABELS(CALLER_THREAD, READ_ONLY),
    GET_EDGE_LABEL(CALLER_THREAD, READ_ONLY),
    GET_VERTEX_FROM_EDGE(CALLER_THREAD, READ_ONLY),

    CREATE_COLLECTION(CALLER_THREAD),
    CREATE_COLLECTION_FROM_FILTER(FAST_CPU_BOUND),
    CLONE_COLLECTION(FAST_CPU_BOUND),
    COLLECTION_ADD_ALL(CALLER_THREAD),
    COLLECTION_REMOVE_ALL(CALLER_THREAD),
    COLLECTION_CLEAR(CALLER_THREAD),
    COLLECTION_TO_MUTABLE(FAST_CPU_BOUND),
    IS_COLLECTION_MUTABLE(CALLER_THREAD, READ_ONLY),
    DESTROY_COLLECTION(CALLER_THREAD),

    EXTRACT_WRAPPED_COLLECTION(CALLER_THREAD),
    COLLECTION_CONTAINS(CALLER_THREAD, READ_ONLY),
    GET_COLLECTIONS(CALLER_THREAD, READ_ONLY),
    GET_COLLECTION(CALLER_THREAD, READ_ONLY),

    CREATE_MAP(CALLER_THREAD),
    DESTROY_MAP(CALLER_THREAD),
    EXTRACT_TOP_K_FROM_MAP(CALLER_THREAD, READ_ONLY),
    EXTRACT_TOP_K_FROM_PROPERTY(CALLER_THREAD, READ_ONLY),
    REMOVE_MAP_ENTRY(CALLER_THREAD),
    SET_MAP_ENTRY(CALLER_THREAD),

    GET_COMPONENTS_PROXY(CALLER_THREAD, READ_ONLY),
    GET_PROPERTY_PROXY(CALLER_THREAD, READ_ONLY),
    GET_PATH_PROXY(CALLER_THREAD, READ_ONLY),
    GET_ALL_PATHS_PROXY(CALLER_THREAD, READ_ONLY),
    GET_COLLECTION_PROXY(CALLER_THREAD, READ_ONLY),
    GET_WRAPPED_COLLECTION_PROXY(CALLER_THREAD, READ_ONLY),
    GET_MAP_PROXY(CALLER_THREAD, READ_ONLY),

    SORT_GRAPH_BY_DEGREE(PARALLEL_CPU_BOUND),

    UNDIRECT_GRAPH(PARALLEL_CPU_BOUND),
    HETEROGENIZE_GRAPH(PARALLEL_CPU_BOUND),
    TRANSPOSE_GRAPH(PARALLEL_CPU_BOUND),
    SIMPLIFY_GRAPH(PARALLEL_CPU_BOUND),
    CLONE_GRAPH(PARALLEL_CPU_BOUND),
    BIPARTITE_SUBGRAPH(PARALLEL_CPU_BOUND),
    FILTERED_SUBGRAPH(PARALLEL_CPU_BOUND),
    SPARSIFIED_SUBGRAPH(PARALLEL_CPU_BOUND),
    TRANSFORM_FRAME(PARALLEL_CPU_BOUND),
    CREATE_GRAPH_FROM_FRAMES(PARALLEL_CPU_BOUND),
    FIT_ML_MODEL(PARALLEL_CPU_BOUND),
    INFER_ML_MODEL(PARALLEL_CPU_BOUND),
    FETCH_MODEL_DATA(PARALLEL_CPU_BOUND),

    CREATE_ANALYSIS(SEQUENTIAL_IO),

    GET_ANALYSIS_IDS(SERVER),
    GET_AVAILABLE_ANALYSIS_METADATA(SERVER),
    GET_ANALYSIS_META_DATA(SERVER),
    /**
     * Takes no preset, so the varargs characteristic constructor builds the set from CPU_BOUND and
     * LONG_RUNNING alone, and access becomes read-write.
     */
    RUN_ANALYSIS(CPU_BOUND, LONG_RUNNING),

    FILL_PROPERTY(PARALLEL_CPU_BOUND),
    CLONE_PROPERTY(PARALLEL_CPU_BOUND),
    SET_PROPERTY(PARALLEL_CPU_BOUND),
    EXPAND_PROPERTY(PARALLEL_CPU_BOUND),
    COMBINE_PROPERTY(PARALLEL_CPU_BOUND),

    BUILD_GRAPH(PARALLEL_CPU_BOUND),
    ADD_CHANGES(PARALLEL_CPU_BOUND),

    ADMIN_GET_SERVER_STATE(SERVER),
    /**
     * These deprecated constants still exist and still receive the server preset like any other
     * constant.
     */
    @Deprecated ADMIN_GET_SESSION_INFOS(SERVER),
    @Deprecated ADMIN_GET_SESSION_INFO(SERVER),
    @Deprecated ADMIN_GET_GRAPH_INFOS(SERVER),
    @Deprecated ADMIN_GET_GRAPH_INFO(SERVER),
    @Deprecated ADMIN_GET_POOL_INFO(SERVER),
    ADMIN_RESIZE_ANALYSIS_POOL(SERVER),
    ADMIN_RESIZE_FAST_TRACK_ANALYSIS_POOL(SERVER),
    ADMIN_RESIZE_IO_POOL(SERVER),

    /**
     * The dummy tasks cover one preset each for server, parallel CPU, caller thread and parallel
     * IO.
     */
    DUMMY_SYNC(SERVER),
    DUMMY_ASYNC_ANALYSIS(PARALLEL_CPU_BOUND),
    DUMMY_ASYNC_TRANSACTION(CALLER_THREAD),
    DUMMY_ASYNC_IO(PARALLEL_IO),

    QUERY_PGQL(PARALLEL_CPU_BOUND),
    EXPLAIN_QUERY_PLAN(CALLER_THREAD, READ_ONLY),
    PREPARE_PGQL(CALLER_THREAD),
    GET_PGQL_RESULT_SET(CALLER_THREAD, READ_ONLY),
    DESTROY_PGQL_RESULTSET(SERVER),
    DESTROY_PREPARED_STATEMENT(SERVER),

    /**
     * The semicolon ends the constant list, so the fields and constructors below apply to every
     * constant above.
     */
    CREATE_SEGMENT_INDEX_STORE(SERVER);
    // CHECKSTYLE:ON

    private final WorkloadCharacteristicSet workloadCharacteristicSet;

    /**
     * Used by every constant that names a preset first; for example, GET_SCALAR_VALUE passes
     * CALLER_THREAD with extras holding READ_ONLY.
     */
    TaskType(WorkloadCharacteristicPreset preset, WorkloadCharacteristic... extraCharacteristics) {
        this(buildCharacteristics(preset, extraCharacteristics));
    }

    // Starts from the preset's set and merges in any extra characteristics.
    private static WorkloadCharacteristicSet buildCharacteristics(WorkloadCharacteristicPreset preset,
            WorkloadCharacteristic[] extraCharacteristics) {
        WorkloadCharacteristicSet workloadCharacteristicSet = preset.toCharacteristicsSet();
        // Calling the varargs constructor with no extras yields an empty array, not null, so
        // CREATE_SCALAR(CALLER_THREAD) skips the merge and returns the preset's set unchanged.
        if (extraCharacteristics != null && extraCharacteristics.length > 0) {
            WorkloadCharacteristicSet extraCharacteristicSet =
                    WorkloadCharacteristicSet.of(extraCharacteristics);
            // The merged set replaces the preset set, so the extras decide whether the set
            // constructor's null access check later fires.
            workloadCharacteristicSet = workloadCharacteristicSet.combine(extraCharacteristicSet);
        }
        return workloadCharacteristicSet;
    }

    /**
     * Wraps loosely listed characteristics into a set without any preset, then delegates to the
     * set constructor so the access default still applies.
     */
    TaskType(WorkloadCharacteristic... workloadCharacteristics) {
        this(WorkloadCharacteristicSet.of(workloadCharacteristics));
    }

    /**
     * Every other constructor ends here, so this is the only place where the field is assigned.
     */
    TaskType(WorkloadCharacteristicSet workloadCharacteristicSet) {
        this.workloadCharacteristicSet = workloadCharacteristicSet;
        // tasks without an explicit access characteristic default to read-write
        if (this.workloadCharacteristicSet.getAccessCharacteristic() == null) {
            // This changes the stored set in place instead of building a new one, so the returned
            // set already carries READ_WRITE when getAccessType reads it.
            this.workloadCharacteristicSet.setAccessCharacteristic(AccessCharacteristic.READ_WRITE);
        }
    }

    /**
     * The result is never null, because the constructor guarantees an access characteristic; it is
     * READ_ONLY for tagged constants and READ_WRITE otherwise, unless a preset sets its own.
     */
    public AccessCharacteristic getAccessType() {
        return workloadCharacteristicSet.getAccessCharacteristic();
    }

    /**
     * Returns the stored set itself, not a copy, so any change a caller makes to it affects every
     * later use of this constant.
     */
    public WorkloadCharacteristicSet getWorkloadCharacteristic() {
        return workloadCharacteristicSet;
    }

}
