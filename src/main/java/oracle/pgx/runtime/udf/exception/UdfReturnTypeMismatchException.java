package oracle.pgx.runtime.udf.exception;

import oracle.pgx.runtime.udf.Udf;

/**
 * The return type of a UDF differs from the one the caller expects.
 */
public class UdfReturnTypeMismatchException extends IllegalArgumentException {

    public UdfReturnTypeMismatchException(Udf udf, Class<?> expected, Class<?> actual) {
        super("UDF " + udf + " returns " + actual.getName() + " but " + expected.getName() + " is expected");
    }
}
