package oracle.pgx.common.types;

/**
 * What a change of a change set does to its element.
 */
public enum ChangeType {
    ADD,
    REMOVE,
    MODIFY
}
