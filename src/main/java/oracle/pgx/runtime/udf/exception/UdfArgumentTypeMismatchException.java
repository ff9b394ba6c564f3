package oracle.pgx.runtime.udf.exception;

import java.util.Arrays;

import oracle.pgx.runtime.udf.Udf;

/**
 * The argument types of a UDF differ from those the caller expects.
 */
public class UdfArgumentTypeMismatchException extends IllegalArgumentException {

    public UdfArgumentTypeMismatchException(Udf udf, Class<?>[] expected, Class<?>[] actual) {
        super("UDF " + udf + " takes " + Arrays.toString(actual) + " but " + Arrays.toString(expected) + " is expected");
    }
}
