package oracle.pgx.common;

/**
 * Mutable long, e.g. to sum up inside a lambda.
 */
public class MutableLong {

    private long value;

    public MutableLong() {
    }

    public MutableLong(long value) {
        this.value = value;
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
