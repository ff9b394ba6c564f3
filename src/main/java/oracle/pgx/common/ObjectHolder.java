package oracle.pgx.common;

/**
 * Holds one object, so that lambdas of different stages can hand it on.
 */
public class ObjectHolder<T> {

    private T value;

    public ObjectHolder() {
    }

    public ObjectHolder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
