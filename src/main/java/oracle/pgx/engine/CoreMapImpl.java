/*
 * Creates, edits, reads and destroys maps held in a session, as futures: each operation is wrapped
 * in a request that is handed to Server.enqueue and carried out by the injected InstanceManager. A
 * map can be created tied to a graph, which returns a Self, or without one, which returns a
 * MapInfo. After creation, every other call here addresses a map only by its name. The
 * create-on-graph, extract, destroy and proxy methods hold this object's lock while enqueuing;
 * entry reads and writes and the graph-free create do not.
 */
package oracle.pgx.engine;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.CoreMapApi;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.common.Self;
import oracle.pgx.common.pojo.MapInfo;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.Request;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;

public class CoreMapImpl implements CoreMapApi {

    private final InstanceManager instanceManager;

    @Inject
    public CoreMapImpl(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    @Override
    public synchronized PgxFuture<Self> createMap(String sessionId, String graphName, PropertyType keyType, PropertyType valType, String mapName) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.CREATE_MAP, ((session, request) -> {
            return instanceManager.addMap(session, graphName, keyType, valType, mapName);
        })));
    }

    /**
     * Unlike the overload above, this one takes no graph name and is not synchronized.
     */
    @Override
    public PgxFuture<MapInfo> createMap(String sessionId, PropertyType keyType, PropertyType valType, String mapName) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.CREATE_MAP, ((session, request) -> {
            return instanceManager.addMap(session, keyType, valType, mapName);
        })));
    }

    /**
     * Passes mapName, collectionName and k straight to extractTopKElements; the Void future
     * completes once that call returns.
     */
    @Override
    public synchronized PgxFuture<Void> extractTopKFromMap(String sessionId, String mapName, String collectionName, int k)
    {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.EXTRACT_TOP_K_FROM_MAP, ((session, request) -> {
            instanceManager.extractTopKElements(session, mapName, collectionName, k);
        })));
    }

    @Override
    public PgxFuture<Boolean> removeMapEntry(String sessionId, String mapName, Object key) {
        // The Boolean comes straight from InstanceManager.removeMapEntry for the given key.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.REMOVE_MAP_ENTRY, ((session, request) -> {
            return instanceManager.removeMapEntry(session, mapName, key);
        })));
    }

    @Override
    public PgxFuture<Object> setMapEntry(String sessionId, String mapName, Object key, Object value) {
        // The future yields whatever object setMapEntry returns for this key and value.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.SET_MAP_ENTRY, (session, request) -> {
            return instanceManager.setMapEntry(session, mapName, key, value);
        }));
    }

    @Override
    public synchronized PgxFuture<Void> destroyMap(String sessionId, String mapName, boolean ignoreNotFound) {
        // ignoreNotFound is forwarded so InstanceManager decides whether an absent map is an
        // error.
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_MAP, (session, request) -> {
            instanceManager.destroyMap(session, mapName, ignoreNotFound);
        }));
    }

    @Override
    public synchronized <K, V> PgxFuture<MapProxy<K, V>> getMapProxy(String sessionId, String mapName) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_MAP_PROXY, (session, request) -> {
            return instanceManager.getMapProxy(session, mapName);
        }));
    }
}
