package oracle.pgx.runtime.querycomp.codegen;

/**
 * A query plan or expression that cannot be translated for the graph, e.g. an unknown property in
 * strict schema mode or a condition that is not boolean.
 */
public class CodeGenerateException extends Exception {

    public CodeGenerateException(String message) {
        super(message);
    }

    public CodeGenerateException(String message, Throwable cause) {
        super(message, cause);
    }
}
