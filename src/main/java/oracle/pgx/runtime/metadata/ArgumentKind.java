package oracle.pgx.runtime.metadata;

/**
 * Whether an analysis reads an argument or writes into it.
 */
public enum ArgumentKind {
    INPUT,
    OUTPUT
}
