package oracle.pgx.common;

/**
 * A holder of one value that analyses can read and write; used for scalars and out-arguments.
 */
public interface Mutable<T> extends Measurable {

    T GET();

    void SET(T value);
}
