package oracle.pgx.common.types;

/**
 * A type that values of a Java class represent.
 */
public interface Type {

    Class<?> getTypeClass();
}
