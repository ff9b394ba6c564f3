/*
 * Answers topology queries on a session's graph as futures: random entities, neighbours, incident
 * edges and their count, existence and lookup by id, and the vertex at one end of an edge. Each
 * method wraps a single InstanceManager call in a FunctionRequest tagged with a task type and
 * hands it to Server.enqueue. None of the methods is synchronized, and the class holds no state
 * beyond the injected manager.
 */
package oracle.pgx.engine;

import java.util.Collection;
import java.util.PrimitiveIterator;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.CoreGraphTopologyApi;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.Request;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;

public class CoreGraphTopologyImpl implements CoreGraphTopologyApi {
    /**
     * Every query in this class is answered by this manager inside the enqueued request.
     */
    private final InstanceManager instanceManager;

    @Inject
    public CoreGraphTopologyImpl(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    @Override
    public PgxFuture<Object> getRandomEntity(String sessionId, String graphName, EntityType entityType) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_RANDOM_ENTITY, (session, request) -> {
            return instanceManager.getRandomEntity(session, graphName, entityType);
        }));
    }

    /**
     * The Either holds on one side a collection of Vertex objects and on the other an iterable of
     * plain ids; InstanceManager decides which side is filled, and vertexIdType is passed through
     * unchanged.
     */
    @Override
    public PgxFuture<Either<Collection<Vertex>, Iterable<Object>>> getNeighbors(
            String sessionId,
            String graphName,
            Object node,
            Direction direction,
            IdType vertexIdType) {

        return Server.enqueue(
                new FunctionRequest<>(sessionId, TaskType.GET_NEIGHBORS_NODES, (session, request) -> {
                    return instanceManager.getNeighbors(session, graphName, node, direction, vertexIdType);
                }));
    }

    /**
     * Like getNeighbors, the result is either Edge objects or a primitive long iterator, and
     * InstanceManager makes that choice.
     */
    @Override
    public PgxFuture<Either<Collection<Edge>, PrimitiveIterator.OfLong>> getEdges(String sessionId, String graphName, Object node, Direction direction) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_EDGES, (session, request) -> {
            return instanceManager.getEdges(session, graphName, node, direction);
        }));
    }


    /**
     * Enqueued under the same GET_EDGES task type as getEdges, but it yields only a Long count for
     * node in the given direction.
     */
    @Override
    public PgxFuture<Long> getEdgeCount(String sessionId, String graphName, Object node, Direction direction) {
        return Server.enqueue(
                new FunctionRequest<>(sessionId, TaskType.GET_EDGES, (session, request) -> {
                    return instanceManager.getEdgeCount(session, graphName, node, direction);
                }));
    }

    /**
     * idType tells InstanceManager how to read key for the given entity type, and getEntity below
     * takes the same pair.
     */
    @Override
    public PgxFuture<Boolean> exists(
            String sessionId,
            String graphName,
            EntityType entityType,
            IdType idType,
            Object key) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.EXISTS, ((session, request) -> {
            return instanceManager.exists(session, graphName, entityType, idType, key);
        })));
    }

    @Override
    public PgxFuture<Object> getEntity(
            String sessionId,
            String graphName,
            EntityType entityType,
            IdType idType,
            Object key) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_ENTITY,
                ((session, request) -> {
                    return instanceManager.getEntity(session, graphName, entityType, idType, key);
                })));
    }

    /**
     * direction selects which end of the edge identified by key is returned as a Vertex.
     */
    @Override
    public PgxFuture<Vertex> getVertexFromEdge(String sessionId, String graphName, Object key, Direction direction) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_VERTEX_FROM_EDGE, (session, request) -> {
            return instanceManager.getVertexFromEdge(session, graphName, key, direction);
        }));
    }

}
