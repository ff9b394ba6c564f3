package oracle.pgx.common.util.vector;

/**
 * A fixed-length vector of numbers, the value type of vector properties and scalars.
 */
public interface Vect<T> {

    int getDimension();

    /**
     * @return a copy of the elements
     */
    T[] toArray();
}
