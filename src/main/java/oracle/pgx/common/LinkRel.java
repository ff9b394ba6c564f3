package oracle.pgx.common;

/**
 * Relation of a {@link Link} to the resource that carries it.
 */
public enum LinkRel {
    SELF
}
