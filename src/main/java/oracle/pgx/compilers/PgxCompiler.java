package oracle.pgx.compilers;

import java.io.File;
import java.util.List;

import oracle.pgx.api.CompileException;
import oracle.pgx.udf.UdfInventory;

/**
 * A compiler of one {@link Language}, obtained from {@link Compilers#findCompiler}.
 *
 * @param <T> the kind of compilation it gives back
 */
public interface PgxCompiler<T extends Compilation> {

    /**
     * Prepares the compiler before its first use; nothing by default.
     */
    default void init() throws CompileException {
    }

    T compile(String code) throws CompileException;

    /**
     * Compiles a graph algorithm.
     *
     * @param code the source
     * @param name name of the compiled program, null to take it from the source
     * @param parallel whether the program may run in parallel
     * @param flags additional compiler flags
     * @param udfs the user-defined functions the program may call
     * @param tmpDir where generated files go; null for a fresh temporary directory
     */
    default T compile(String code, String name, boolean parallel, List<String> flags, UdfInventory udfs,
            File tmpDir) throws CompileException {
        return compile(code);
    }

    /**
     * Frees what the compiler holds; called when the engine shuts down.
     */
    default void cleanup() {
    }
}
