package oracle.pgx.common;

/**
 * A value or input that could not be parsed; carries the line and the position where parsing failed.
 */
public class GmParseException extends Exception {

    private final int line;
    private final long position;

    public GmParseException(String message, int line, long position) {
        super(message);
        this.line = line;
        this.position = position;
    }

    public int getLine() {
        return line;
    }

    public long getPosition() {
        return position;
    }
}
