package oracle.pgx.common;

/**
 * Base of the object-valued {@link Mutable} holders.
 */
abstract class MutableValue<T> extends ObjectHolder<T> implements Mutable<T> {

    /** Estimated size of a holder object with one reference. */
    static final long HOLDER_BYTES = 16;
    /** Estimated size of a small boxed value (date, time, point). */
    static final long VALUE_BYTES = 32;

    MutableValue(T value) {
        super(value);
    }

    @Override
    public T GET() {
        return get();
    }

    @Override
    public void SET(T value) {
        set(value);
    }

    @Override
    public long getSizeInBytes() {
        return HOLDER_BYTES + (get() == null ? 0 : VALUE_BYTES);
    }
}
