package oracle.pgx.config;

/**
 * Whether the ids of added vertices or edges are the ones the user gave or generated ones.
 */
public enum IdGenerationStrategy {
    USER_IDS,
    AUTO_GENERATED
}
