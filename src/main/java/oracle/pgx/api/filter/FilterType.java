/*
 * Pairs each filter kind with the entity type it selects, so a filter maps to vertices or edges.
 */
package oracle.pgx.api.filter;

import oracle.pgx.common.types.EntityType;

/**
 * Whether a filter selects vertices or edges.
 */
public enum FilterType {
    VERTEX(EntityType.VERTEX),
    EDGE(EntityType.EDGE);

    private final EntityType entityType;

    FilterType(EntityType entityType) {
        this.entityType = entityType;
    }

    public EntityType getEntityType() {
        return entityType;
    }
}
