/*
 * Wraps an array as a vector that outside code cannot change: the constructor and toArray each
 * clone the array, so no caller holds the stored one. Equality, hash and text go by the elements.
 */
package oracle.pgx.api;

import java.util.Arrays;
import java.util.stream.Stream;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.vector.Vect;

/**
 * An immutable vector value of a vector property or scalar, as handed to and taken from clients.
 */
public class PgxVect<T> implements Vect<T> {

    private final T[] values;

    public PgxVect(T[] values) {
        this.values = values.clone();
    }

    @Override
    public int getDimension() {
        return values.length;
    }

    @Override
    public T[] toArray() {
        return values.clone();
    }

    /**
     * @return the numeric type of the elements
     */
    public PropertyType getType() {
        // An empty vector has no element to inspect, so the array's declared component type stands
        // in; a Long[] gives LONG either way.
        Class<?> elementClass = values.length > 0 ? values[0].getClass() : values.getClass().getComponentType();
        return Stream.of(PropertyType.INTEGER, PropertyType.LONG, PropertyType.FLOAT, PropertyType.DOUBLE)
                .filter(type -> type.getTypeClass() == elementClass).findFirst()
                .orElseThrow(() -> new IllegalStateException("not a numeric vector: " + elementClass));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PgxVect && Arrays.equals(values, ((PgxVect<?>) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
