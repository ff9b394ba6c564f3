package oracle.pgx.runtime.udf;

import oracle.pgx.udf.UdfInventory;

/**
 * Holds the user-defined functions of the engine and makes executors for them.
 */
public interface UdfManager {

    /**
     * @throws oracle.pgx.common.NotFoundException if no such UDF is defined
     */
    Udf getUdf(String namespace, String functionName);

    /**
     * Resolves the Java method of the UDF.
     *
     * @throws IllegalArgumentException if the class or a matching public static method is missing
     */
    UdfExecutor createExecutor(Udf udf);

    UdfInventory getAvailableUdfs();
}
