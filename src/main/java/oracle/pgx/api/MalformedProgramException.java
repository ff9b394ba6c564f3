package oracle.pgx.api;

/**
 * Thrown when a program is not well formed; the message holds the parser's messages.
 */
public class MalformedProgramException extends Exception {

    public MalformedProgramException(String message) {
        super(message);
    }
}
