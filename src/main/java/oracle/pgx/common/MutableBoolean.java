package oracle.pgx.common;

/**
 * Mutable boolean, e.g. to pass a flag out of a lambda; starts as false.
 */
public class MutableBoolean {

    private boolean value;

    public MutableBoolean() {
    }

    public MutableBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
