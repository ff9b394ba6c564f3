/*
 * Exposes collection operations for a session by wrapping each call in a request handed to
 * Server.enqueue and returning the future it gives back. Every request body delegates to the
 * injected InstanceManager, receiving the session the request was built for. FunctionRequest is
 * used where a value comes back, ConsumerRequest where the future yields Void. Some methods are
 * synchronized on this instance, which guards the call that builds and enqueues the request, while
 * the lambda body runs wherever Server.enqueue executes it.
 */
package oracle.pgx.engine;

import java.util.Collection;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.CoreCollectionApi;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;

public class CoreCollectionImpl implements CoreCollectionApi {

    /**
     * The only state the class holds; every request body reaches it through this field.
     */
    private final InstanceManager instanceManager;

    @Inject
    public CoreCollectionImpl(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    /**
     * The element type is converted with toPropertyType inside the request body, so that
     * conversion happens when the request runs, not when this method is called.
     */
    @Override
    public synchronized PgxFuture<CollectionInfo> createCollection(String sessionId, String graphName,
            CollectionType type, EntityType elementType, String name) {
        return Server.enqueue(new FunctionRequest<CollectionInfo>(sessionId, TaskType.CREATE_COLLECTION,
                (session, request) -> {
                    return instanceManager.createCollection(session, graphName, type,
                            elementType.toPropertyType(), name);
                }));
    }

    /**
     * Passes null where the other overload passes a graph name, and takes the content type
     * directly rather than deriving it from an entity type.
     */
    @Override
    public PgxFuture<CollectionInfo> createCollection(String sessionId, CollectionType type,
            PropertyType contentType, String collectionName) {
        return Server.enqueue(new FunctionRequest<CollectionInfo>(sessionId, TaskType.CREATE_COLLECTION,
                (session, request) -> {
                    return instanceManager.createCollection(session, null, type, contentType,
                            collectionName);
                }));
    }

    /**
     * Uses its own task type and delegates to addCollectionFromFilter, which receives the graph,
     * collection type and filter together with the new name.
     */
    @Override
    public PgxFuture<CollectionInfo> createCollectionFromFilter(String sessionId, String graphName,
            CollectionType type, GraphFilter filter, String collectionName) {
        return Server.enqueue(new FunctionRequest<CollectionInfo>(sessionId, TaskType.CREATE_COLLECTION_FROM_FILTER,
                (session, request) -> {
                    return instanceManager.addCollectionFromFilter(session, graphName,
                            type, filter, collectionName);
                }));
    }

    /**
     * Hands both the source collection name and the new name to cloneCollection.
     */
    @Override
    public synchronized PgxFuture<CollectionInfo> cloneCollection(String sessionId, String collectionName,
            String name) {
        return Server.enqueue(new FunctionRequest<CollectionInfo>(sessionId, TaskType.CLONE_COLLECTION,
                (session, request) -> {
                    return instanceManager.cloneCollection(session, collectionName, name);
                }));
    }

    /**
     * Uses the COLLECTION_TO_MUTABLE task type; the name of the source collection and the new name
     * are passed through unchanged.
     */
    @Override
    public PgxFuture<CollectionInfo> toMutableCollection(String sessionId, String collectionName,
            String name) {
        return Server.enqueue(new FunctionRequest<CollectionInfo>(sessionId, TaskType.COLLECTION_TO_MUTABLE,
                (session, request) -> {
                    return instanceManager.toMutableCollection(session, collectionName,
                            name);
                }));
    }

    @Override
    public PgxFuture<Boolean> isCollectionMutable(String sessionId, String collectionName) {
        return Server.enqueue(new FunctionRequest<Boolean>(sessionId, TaskType.IS_COLLECTION_MUTABLE,
                (session, request) -> {
                    return instanceManager.isCollectionMutable(session, collectionName);
                }));
    }

    /**
     * The source collection and its element type E are passed through unchanged; the future
     * completes with the String that addAllToCollection returns.
     */
    @Override
    public synchronized <E> PgxFuture<String> addAllToCollection(String sessionId, String collectionName,
            Collection<E> source) {
        return Server.enqueue(new FunctionRequest<String>(sessionId, TaskType.COLLECTION_ADD_ALL,
                (session, request) -> {
                    return instanceManager.addAllToCollection(session, collectionName, source);
                }));
    }

    /**
     * Mirrors addAllToCollection, with its own task type and the same pass-through of the source.
     */
    @Override
    public synchronized <E> PgxFuture<String> removeAllFromCollection(String sessionId, String collectionName,
            Collection<E> source) {
        return Server.enqueue(new FunctionRequest<String>(sessionId, TaskType.COLLECTION_REMOVE_ALL,
                (session, request) -> {
                    return instanceManager.removeAllFromCollection(session, collectionName, source);
                }));
    }

    @Override
    public synchronized PgxFuture<String> clearCollection(String sessionId, String collectionName) {
        return Server.enqueue(new FunctionRequest<String>(sessionId, TaskType.COLLECTION_CLEAR,
                (session, request) -> {
                    return instanceManager.clearCollection(session, collectionName);
                }));
    }

    /**
     * Built as a ConsumerRequest, so the future completes with no value; ignoreNotFound is
     * forwarded as given.
     */
    @Override
    public synchronized PgxFuture<Void> destroyCollection(String sessionId, String collectionName,
            boolean ignoreNotFound) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_COLLECTION,
                (session, request) -> {
                    instanceManager.destroyCollection(session, collectionName, ignoreNotFound);
                }));
    }

    /**
     * Shares the DESTROY_COLLECTION task type with destroyCollection but addresses a namespace
     * rather than a single collection name.
     */
    @Override
    public PgxFuture<Void> destroyWrappedCollection(String sessionId, String collectionNamespace,
            boolean ignoreNotFound) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_COLLECTION,
                (session, request) -> {
                    instanceManager.destroyWrappedCollection(session, collectionNamespace,
                            ignoreNotFound);
                }));
    }

    @Override
    public synchronized PgxFuture<CollectionProxy> getCollectionProxy(String sessionId, String collectionName) {
        return Server.enqueue(new FunctionRequest<CollectionProxy>(sessionId, TaskType.GET_COLLECTION_PROXY,
                (session, request) -> {
                    return instanceManager.getCollectionProxy(session, collectionName);
                }));
    }

    /**
     * A component is addressed by its namespace plus a numeric id, and the lookup runs under the
     * separate GET_WRAPPED_COLLECTION_PROXY task type.
     */
    @Override
    public PgxFuture<CollectionProxy> getComponentCollectionProxy(String sessionId, String collectionNamespace,
            long id) {
        return Server.enqueue(new FunctionRequest<CollectionProxy>(sessionId, TaskType.GET_WRAPPED_COLLECTION_PROXY,
                (session, request) -> {
                    return instanceManager.getWrappedCollectionProxy(session, collectionNamespace,
                            id);
                }));
    }

    /**
     * Extracts the component at the given namespace and id into a collection called newName, under
     * the EXTRACT_WRAPPED_COLLECTION task type.
     */
    @Override
    public PgxFuture<CollectionInfo> createCollectionFromComponent(String sessionId, String collectionNamespace,
            long id, String newName) {
        return Server.enqueue(new FunctionRequest<CollectionInfo>(sessionId, TaskType.EXTRACT_WRAPPED_COLLECTION,
                (session, request) -> {
                    return instanceManager.createCollectionFromComponent(session, collectionNamespace,
                            id, newName);
                }));
    }

    @Override
    public <E> PgxFuture<Boolean> containsElement(String sessionId, String collectionName, E element) {
        return Server.enqueue(new FunctionRequest<Boolean>(sessionId, TaskType.COLLECTION_CONTAINS,
                (session, request) -> {
                    return instanceManager.collectionContains(session, collectionName, element);
                }));
    }

    /**
     * Shares the COLLECTION_CONTAINS task type with containsElement but looks the element up in
     * the component at namespace and id.
     */
    @Override
    public <E> PgxFuture<Boolean> containsElementWrappedCollection(String sessionId, String collectionNamespace,
            long id, E element) {
        return Server.enqueue(new FunctionRequest<Boolean>(sessionId, TaskType.COLLECTION_CONTAINS,
                (session, request) -> {
                    return instanceManager.wrappedCollectionContains(session, collectionNamespace,
                            id, element);
                }));
    }

    /**
     * The FunctionRequest type argument is inferred from this method's return type.
     */
    @Override
    public PgxFuture<Collection<CollectionInfo>> getCollections(String sessionId, String graphName) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_COLLECTIONS,
                (session, request) -> instanceManager.getCollections(session, graphName)));
    }

    @Override
    public PgxFuture<CollectionInfo> getCollection(String sessionId, String collectionName, String graphName) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_COLLECTION,
                (session, request) -> instanceManager.getCollection(session, collectionName,
                        graphName)));
    }
}
