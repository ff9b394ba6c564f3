/*
 * An unchecked exception type whose four constructors pass their message and cause straight to
 * RuntimeException, so throwing it needs no throws clause.
 */
package oracle.pgx.engine.admin;

public class PgxShutdownException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PgxShutdownException() {
    super();
  }

  public PgxShutdownException(String message, Throwable cause) {
    super(message, cause);
  }

  public PgxShutdownException(String message) {
    super(message);
  }

  public PgxShutdownException(Throwable cause) {
    super(cause);
  }

}
