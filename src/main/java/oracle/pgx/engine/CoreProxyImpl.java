/*
 * Turns proxy requests from a session into queued `FunctionRequest` tasks that call the instance
 * manager with the resolved session and pass its result back through the future. Every public
 * method is `synchronized` on this instance, so concurrent callers enqueue one at a time. The
 * proxy itself is built later, when the request runs.
 */
package oracle.pgx.engine;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.CoreProxyApi;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;

/**
 * This submodule mostly contains requests generating proxy objects.
 */
public class CoreProxyImpl implements CoreProxyApi {

    private final InstanceManager instanceManager;

    @Inject
    public CoreProxyImpl(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    /**
     * Builds a components proxy for the named property of the graph, passing the requested
     * component count through unchanged.
     */
    @Override
    public synchronized PgxFuture<ComponentsProxy> getComponentsProxy(String sessionId, String graphName,
                                                                      String propertyName, long numComponents) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_COMPONENTS_PROXY,
                (session,
                 request) -> instanceManager.getComponentsProxy(session, graphName,
                        propertyName, numComponents)));
    }

    /**
     * Builds a path between `src` and `dst` from the cost, parent and parent-edge properties named
     * by their ids.
     */
    @Override
    public synchronized PgxFuture<PathProxy> getPathProxy(String sessionId, String graphName, Object src,
                                                          Object dst, String costId, String parentId,
                                                          String parentEdgeId) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_PATH_PROXY, (session,
                                                                                       request) -> instanceManager
                .getPathProxy(session, graphName, src, dst, costId, parentId, parentEdgeId)));
    }

    /**
     * Builds a path directly from existing node and edge sequence ids instead of from parent
     * properties.
     */
    @Override
    public synchronized PgxFuture<PathProxy> getPathProxy(String sessionId, String graphName, String nodeSeqId,
                                                          String edgeSeqId) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_PATH_PROXY,
                (session, request) -> instanceManager.getPathProxy(session, graphName,
                        nodeSeqId, edgeSeqId)));
    }

    /**
     * Builds a proxy covering paths from a single source, using cost, distance, parent and
     * parent-edge property ids; no destination is given.
     */
    @Override
    public synchronized PgxFuture<AllPathsProxy> getAllPathsProxy(String sessionId, String graphName, Object src,
                                                                  String costId, String distId,
                                                                  String parentId, String parentEdgeId) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_ALL_PATHS_PROXY,
                (session,
                 request) -> instanceManager.getAllPathsProxy(session, graphName, src,
                        costId, distId, parentId, parentEdgeId)));
    }

}
