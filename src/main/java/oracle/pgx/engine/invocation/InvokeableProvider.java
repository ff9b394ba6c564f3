/*
 * Supplies invokeables per session and says whether a stored name may be replaced.
 */
package oracle.pgx.engine.invocation;

import oracle.pgx.engine.Session;

public interface InvokeableProvider {
  boolean supportsOverwrite();

  Iterable<Invokeable> getInvokeables(Session session);

  Invokeable getInvokeable(Session session, String invokeableName);
}
