package oracle.pgx.config;

/**
 * Whether two query variables may bind to the same vertex (homomorphism) or not (isomorphism).
 */
public enum PatternMatchingSemantic {
    HOMOMORPHISM,
    ISOMORPHISM
}
