package oracle.pgx.engine.instance;

import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.property.GmProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for proxies. Instances of this class are associated with a session.
 *
 * Proxies provide access to objects managed by a session, therefore every proxy
 * must be a child proxy of a session proxy.
 */
public abstract class AbstractProxy {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractProxy.class);

  private boolean sessionDestroyed;
  protected final Session session;

  /**
   * Creates a proxy object based on an existing session.
   *
   * @param session the associated session
   */
  public AbstractProxy(Session session) {
    this.session = session;
    this.sessionDestroyed = false;
  }

  /**
   * One-way: nothing here resets the flag, so an invalidated proxy stays unusable.
   */
  public final synchronized void invalidate() {
    sessionDestroyed = true;
  }

  /**
   * Validates that the session associated with this proxy is still not destroyed
   * and therefore access to sub-proxies is still valid.
   *
   * @throws ProxyException when the proxy has already been invalidated (after session destruction).
   */
  protected synchronized void validateSession() throws ProxyException {
    if (sessionDestroyed) {
      throw newProxyException("PROXY_INVALIDATED_SESSION_DESTROYED");
    }
  }

  /**
   * Validates that the data associated with this proxy is still not garbage collected.
   * In some cases, a sub-object can be freed while its proxy is still live.
   *
   * @param ref the reference to validate.
   */
  protected static void validateNotGarbageCollected(Object ref) {
    // A cleared weak reference arrives here as null.
    if (ref == null) {
      LOG.debug("tried to access garbage collected resource");
      throw newProxyException("PROXY_INVALIDATED_DATA_FREED");
    }
  }

  /**
   * Validates that the data associated with this proxy is still not deallocated.
   *
   * @param gmProperty the property to validate.
   */
  protected static void validateNotDeallocated(GmProperty<?> gmProperty) {
    // Off-heap data can be freed while the Java object is still reachable, so this is checked
    // apart from garbage collection.
    if (!gmProperty.isAllocated()) {
      LOG.debug("tried to access off-heap resource that was deallocated");
      throw newProxyException("PROXY_INVALIDATED_DATA_FREED");
    }
  }

  private static ProxyException newProxyException(String errorMsgKey) {
    return new ProxyException(ErrorMessages.getMessage(errorMsgKey));
  }

  /**
   * Registers a proxy as sub-proxy with the session of the current proxy.
   *
   * @param proxy the proxy to register
   */
  protected final void addSubProxy(AbstractProxy proxy) {
    // Registers the child so the session can invalidate it on destruction.
    session.addProxy(proxy);
  }
}
