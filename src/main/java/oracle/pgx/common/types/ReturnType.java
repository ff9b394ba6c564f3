package oracle.pgx.common.types;

/**
 * Return type of an analysis; the class is the one its Java method returns. Vertices come back as
 * internal int ids, edges as long ids.
 */
public enum ReturnType implements Type {
    VOID(void.class),
    BOOLEAN(boolean.class),
    INTEGER(int.class),
    LONG(long.class),
    FLOAT(float.class),
    DOUBLE(double.class),
    STRING(String.class),
    VERTEX(int.class),
    EDGE(long.class);

    private final Class<?> typeClass;

    ReturnType(Class<?> typeClass) {
        this.typeClass = typeClass;
    }

    @Override
    public Class<?> getTypeClass() {
        return typeClass;
    }
}
