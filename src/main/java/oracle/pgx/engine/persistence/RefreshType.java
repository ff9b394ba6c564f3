package oracle.pgx.engine.persistence;

/**
 * Describes the way a raw graph was refreshed.
 *
 */
public enum RefreshType {
    /**
     * The in-memory raw graph was mutated in-place by modifying properties only. Thus,
     * the {@link RawGraph} instance originally provided to the update function is unchanged, but its content
     * has changed.
     */
    IN_PLACE_PROPERTY_UPDATE,

    /**
     * The in-memory raw graph was replaced as a whole with a new instance.
     */
    NEW_SNAPSHOT
}
