package oracle.pgx.config;

/**
 * What happens to running tasks when a graph is updated in place.
 */
public enum UpdateConsistencyModel {
    ALLOW_INCONSISTENCIES,
    CANCEL_TASKS
}
