package oracle.pgx.common;

/**
 * Mutable holder of a string; starts as null.
 */
public class MutableString extends MutableValue<String> {

    public MutableString() {
        super(null);
    }

    public MutableString(String value) {
        super(value);
    }

    @Override
    public long getSizeInBytes() {
        String value = get();
        // two bytes per UTF-16 char plus the string object itself
        return HOLDER_BYTES + (value == null ? 0 : VALUE_BYTES + 2L * value.length());
    }
}
