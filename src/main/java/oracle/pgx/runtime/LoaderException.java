package oracle.pgx.runtime;

/**
 * Thrown when a graph, table or model cannot be loaded.
 */
public class LoaderException extends Exception {

  public LoaderException(String message) {
    super(message);
  }

  public LoaderException(String message, Throwable cause) {
    super(message, cause);
  }

  public LoaderException(Throwable cause) {
    super(cause);
  }
}
