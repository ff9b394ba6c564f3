/*
 * Declares asynchronous calls returning proxies, per session and graph name, for components, a
 * path between two vertices, or all paths from one source.
 */
package oracle.pgx.api.internal;

import oracle.pgx.api.PgxFuture;

/** Core operations that hand out proxies for components and paths. */
public interface CoreProxyApi {

    PgxFuture<ComponentsProxy> getComponentsProxy(String sessionId, String graphName, String propertyName,
            long numComponents);

    PgxFuture<PathProxy> getPathProxy(String sessionId, String graphName, Object src, Object dst, String costId,
            String parentId, String parentEdgeId);

    /**
     * Overload naming the path by node and edge sequence ids rather than by its endpoints.
     */
    PgxFuture<PathProxy> getPathProxy(String sessionId, String graphName, String nodeSeqId, String edgeSeqId);

    PgxFuture<AllPathsProxy> getAllPathsProxy(String sessionId, String graphName, Object src, String costId,
            String distId, String parentId, String parentEdgeId);
}
