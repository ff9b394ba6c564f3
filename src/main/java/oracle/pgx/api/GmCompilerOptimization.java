package oracle.pgx.api;

/**
 * Optimizations of the algorithm compiler that a compile request may disable.
 */
public enum GmCompilerOptimization {
    FLIP_EDGES("flip_edges"),
    MERGE_LOOPS("merge_loops"),
    MOVE_ASSIGNMENTS("move_assignments"),
    REMOVE_UNUSED_SCALARS("remove_unused_scalars"),
    SELECT_SEQUENTIAL_IMPLEMENTATION("select_seq_implementation"),
    SELECT_MAP_IMPLEMENTATION("select_map_implementation");

    private final String name;

    GmCompilerOptimization(String name) {
        this.name = name;
    }

    /**
     * @return the compiler flag that disables this optimization
     */
    public String getFlag() {
        return "-opt_" + name + "=0";
    }
}
