/*
 * Serves invokeables straight from the session's cache, where compile stores them, and allows
 * overwriting, so recompiling a name held here can replace it.
 */
package oracle.pgx.engine.invocation;

import oracle.pgx.engine.Session;

public class JitInvokeableProvider implements InvokeableProvider {
  @Override
  public boolean supportsOverwrite() {
    return true;
  }

  @Override
  public Iterable<Invokeable> getInvokeables(Session session) {
    return session.getCache().getInvokeables();
  }

  @Override
  public Invokeable getInvokeable(Session session, String invokeableName) {
    return session.getCache().getInvokeable(invokeableName);
  }
}
