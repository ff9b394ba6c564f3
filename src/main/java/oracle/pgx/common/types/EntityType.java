package oracle.pgx.common.types;

/**
 * Kind of the entities of a table: vertices, edges or the rows of a frame. Entities are given by
 * their keys: vertex keys are of the graph's key class, edge and row keys are longs.
 */
public enum EntityType implements Type {
    VERTEX(Object.class),
    EDGE(Long.class),
    ROW(Long.class);

    private final Class<?> typeClass;

    EntityType(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    @Override
    public Class<?> getTypeClass() {
        return typeClass;
    }

    /**
     * @return the property type of a value that points to such an entity
     */
    public PropertyType toPropertyType() {
        switch (this) {
            case VERTEX:
                return PropertyType.VERTEX;
            case EDGE:
                return PropertyType.EDGE;
            default:
                throw new UnsupportedOperationException("no property type for " + this);
        }
    }
}
