package oracle.pgx.config;

/**
 * What adding a vertex or edge that already exists does.
 */
public enum OnAddExistingElement {
    ERROR,
    WARN,
    IGNORE
}
