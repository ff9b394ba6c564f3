package oracle.pgx.common.types;

/**
 * Type of the keys of vertices or edges.
 */
public enum IdType implements Type {
    INTEGER(Integer.class),
    LONG(Long.class),
    STRING(String.class);

    private final Class<?> typeClass;

    IdType(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    @Override
    public Class<?> getTypeClass() {
        return typeClass;
    }

}
