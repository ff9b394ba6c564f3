package oracle.pgx.engine.instance;

import java.lang.ref.WeakReference;
import java.net.URI;

import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmNodeProperty;

/**
 * Implementation of the corresponding interface.
 *
 * Path computation is thread safe since {@link #getPath(Object)} is synchronized.
 */
public final class AllPathsProxyImpl extends AbstractProxy implements AllPathsProxy {

  private final Object src;
  private final boolean weighted;
  private final WeakReference<GmDoubleProperty> costRef;
  private final WeakReference<GmNodeProperty> parentRef;
  private final WeakReference<GmEdgeProperty> parentEdgeRef;
  private final KeyConverter nodeKeyConv;
  private final KeyConverter edgeKeyConv;

  private final URI baseUri;

  /**
   * Creates an ALL_PATHS proxy object.
   *
   * @param session the associated session
   * @param src the source node of the paths
   * @param cost the optional property containing the cost of the path (or null if unweighted)
   * @param parent the property representing the parent pointer for each node
   * @param parentEdge the property representing the traversed parent for each node
   * @param nodeKeyConv the conversion to apply on node keys appearing in the property
   * @param edgeKeyConv the conversion to apply on edge keys appearing in the property
   * @param baseUri the base URI of the request this result is created with
   */
  public AllPathsProxyImpl(Session session, Object src, GmDoubleProperty cost, GmNodeProperty parent,
      GmEdgeProperty parentEdge, KeyConverter nodeKeyConv, KeyConverter edgeKeyConv, URI baseUri) {
    super(session);

    this.src = src;
    // Weighting is fixed at construction; later a cleared cost reference is an error rather than a
    // switch to unweighted.
    this.weighted = cost != null;
    // Weak references let the path properties be collected while this proxy lives; getPath then
    // throws.
    this.costRef = new WeakReference<>(cost);
    this.parentRef = new WeakReference<>(parent);
    this.parentEdgeRef = new WeakReference<>(parentEdge);
    this.nodeKeyConv = nodeKeyConv;
    this.edgeKeyConv = edgeKeyConv;
    this.baseUri = baseUri;
  }

  @Override
  public synchronized PathProxy getPath(Object dst) {
    validateSession();

    // Strong locals keep the properties alive for the rest of the call once validated.
    GmNodeProperty parent = parentRef.get();
    GmEdgeProperty parentEdge = parentEdgeRef.get();
    validateNotGarbageCollected(parent);
    validateNotGarbageCollected(parentEdge);
    GmDoubleProperty cost = costRef.get();
    if (weighted) {
      validateNotGarbageCollected(cost);
    }

    // Locks are taken before the deallocation checks so properties cannot be freed between check
    // and path computation.
    parent.lock();
    parentEdge.lock();
    if (weighted) {
      cost.lock();
    }
    // The finally block releases every lock taken, including when validation throws.
    try {
      validateNotDeallocated(parent);
      validateNotDeallocated(parentEdge);
      if (weighted) {
        validateNotDeallocated(cost);
      }

      // Each computed path becomes a sub-proxy and is invalidated with the session.
      PathProxyImpl path = PathProxyImpl.compute(session, src, dst, cost, parent, parentEdge, nodeKeyConv, edgeKeyConv);
      addSubProxy(path);
      return path;
    } finally {
      parent.unlock();
      parentEdge.unlock();
      if (weighted) {
        cost.unlock();
      }
    }
  }

  @Override
  public URI getBaseUri() {
    return baseUri;
  }

}
