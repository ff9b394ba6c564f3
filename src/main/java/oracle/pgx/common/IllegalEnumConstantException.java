package oracle.pgx.common;

import java.util.Arrays;

/**
 * Thrown when code meets an enum constant it does not handle.
 */
public class IllegalEnumConstantException extends IllegalArgumentException {

    public IllegalEnumConstantException(Enum<?> constant) {
        super("unsupported " + (constant == null ? "enum constant" : constant.getDeclaringClass().getSimpleName())
                + ": " + constant);
    }

    private IllegalEnumConstantException(String message) {
        super(message);
    }

    /**
     * Exception for a constant that is none of the supported ones.
     */
    @SafeVarargs
    public static <E extends Enum<E>> IllegalEnumConstantException create(E constant, E... supported) {
        return new IllegalEnumConstantException("unsupported constant " + constant + "; expected one of "
                + Arrays.toString(supported));
    }
}
