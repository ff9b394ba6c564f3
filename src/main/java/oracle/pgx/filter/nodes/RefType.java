package oracle.pgx.filter.nodes;

import oracle.pgx.common.types.EntityType;

/**
 * What a {@link RefNode} points at: the current vertex or edge, the source or destination vertex
 * of the current edge, or a row of a table.
 */
public enum RefType {
    VERTEX(EntityType.VERTEX),
    EDGE(EntityType.EDGE),
    SRC(EntityType.VERTEX),
    DST(EntityType.VERTEX),
    ROW(EntityType.ROW);

    private final EntityType entityType;

    RefType(EntityType entityType) {
        this.entityType = entityType;
    }

    public EntityType getEntityType() {
        return entityType;
    }
}
