package oracle.pgx.common.types;

/**
 * Direction of the edges to follow from a vertex.
 */
public enum Direction {
    OUTGOING,
    INCOMING,
    BOTH
}
