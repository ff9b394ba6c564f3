/*
 * Reads a named graph's structure within a session: a random vertex or edge, the neighbours and
 * edges of a vertex in one direction, and edge counts. It also checks existence or looks up an
 * entity by key and IdType, and gives the vertex at one end of an edge.
 */
package oracle.pgx.api.internal;

import java.util.Collection;
import java.util.PrimitiveIterator;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;

/** Core operations that read a graph's vertices, edges and neighbourhoods. */
public interface CoreGraphTopologyApi {

    PgxFuture<Object> getRandomEntity(String sessionId, String graphName, EntityType entityType);

    /**
     * The Either holds full Vertex objects or bare ids, so callers must handle both sides.
     */
    PgxFuture<Either<Collection<Vertex>, Iterable<Object>>> getNeighbors(String sessionId, String graphName,
            Object node, Direction direction, IdType vertexIdType);

    /**
     * The same applies here: full Edge objects, or edge ids as primitive longs.
     */
    PgxFuture<Either<Collection<Edge>, PrimitiveIterator.OfLong>> getEdges(String sessionId, String graphName,
            Object node, Direction direction);

    PgxFuture<Long> getEdgeCount(String sessionId, String graphName, Object node, Direction direction);

    PgxFuture<Boolean> exists(String sessionId, String graphName, EntityType entityType, IdType idType, Object key);

    PgxFuture<Object> getEntity(String sessionId, String graphName, EntityType entityType, IdType idType, Object key);

    PgxFuture<Vertex> getVertexFromEdge(String sessionId, String graphName, Object key, Direction direction);
}
