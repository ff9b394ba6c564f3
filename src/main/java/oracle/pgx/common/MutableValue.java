package oracle.pgx.common;

/**
 * Base of the object-valued {@link Mutable} holders.
 */
abstract class MutableValue<T> implements Mutable<T> {

    /** Estimated size of a holder object with one reference. */
    static final long HOLDER_BYTES = 16;
    /** Estimated size of a small boxed value (date, time, point). */
    static final long VALUE_BYTES = 32;

    private T value;

    MutableValue(T value) {
        this.value = value;
    }

    @Override
    public T GET() {
        return value;
    }

    @Override
    public void SET(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public long getSizeInBytes() {
        return HOLDER_BYTES + (value == null ? 0 : VALUE_BYTES);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
