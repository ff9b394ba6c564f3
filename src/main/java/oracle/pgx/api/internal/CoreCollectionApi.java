/*
 * Session-scoped operations on named collections: create them empty, from a graph filter or from
 * one component of a partition, and copy them. They can also have their contents changed or
 * cleared, be tested for membership, be looked up, and be destroyed. Plain collections are
 * addressed by name, while component collections use a namespace plus a numeric component id, as
 * ComponentsProxy exposes through getComponentNamespace and getComponentIdForNode. Every result
 * comes back asynchronously as a PgxFuture.
 */
package oracle.pgx.api.internal;

import java.util.Collection;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.pojo.CollectionInfo;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/** Core operations on vertex, edge and scalar collections. */
public interface CoreCollectionApi {

    /**
     * This overload makes a vertex or edge collection bound to a graph. The overload below takes
     * no graph and makes a collection of scalar values of the given property type.
     */
    PgxFuture<CollectionInfo> createCollection(String sessionId, String graphName, CollectionType type,
            EntityType elementType, String name);

    PgxFuture<CollectionInfo> createCollection(String sessionId, CollectionType type, PropertyType contentType,
            String collectionName);

    /**
     * The filter may be an expression filter such as VertexFilter, or a ResultSetFilter that takes
     * its elements from a PGQL result set column.
     */
    PgxFuture<CollectionInfo> createCollectionFromFilter(String sessionId, String graphName, CollectionType type,
            GraphFilter filter, String collectionName);

    PgxFuture<CollectionInfo> cloneCollection(String sessionId, String collectionName, String name);

    /**
     * Gives a mutable copy under the new name, for collections where isCollectionMutable would
     * report false.
     */
    PgxFuture<CollectionInfo> toMutableCollection(String sessionId, String collectionName, String name);

    PgxFuture<Boolean> isCollectionMutable(String sessionId, String collectionName);

    <E> PgxFuture<String> addAllToCollection(String sessionId, String collectionName, Collection<E> source);

    <E> PgxFuture<String> removeAllFromCollection(String sessionId, String collectionName, Collection<E> source);

    PgxFuture<String> clearCollection(String sessionId, String collectionName);

    PgxFuture<Void> destroyCollection(String sessionId, String collectionName, boolean ignoreNotFound);

    /**
     * A wrapped collection is addressed by its namespace rather than by a collection name.
     */
    PgxFuture<Void> destroyWrappedCollection(String sessionId, String collectionNamespace, boolean ignoreNotFound);

    PgxFuture<CollectionProxy> getCollectionProxy(String sessionId, String collectionName);

    /**
     * The id selects one component within the namespace, for example the value
     * getComponentIdForNode returns for a vertex.
     */
    PgxFuture<CollectionProxy> getComponentCollectionProxy(String sessionId, String collectionNamespace, long id);

    PgxFuture<CollectionInfo> createCollectionFromComponent(String sessionId, String collectionNamespace, long id,
            String newName);

    <E> PgxFuture<Boolean> containsElement(String sessionId, String collectionName, E element);

    <E> PgxFuture<Boolean> containsElementWrappedCollection(String sessionId, String collectionNamespace, long id,
            E element);

    PgxFuture<Collection<CollectionInfo>> getCollections(String sessionId, String graphName);

    PgxFuture<CollectionInfo> getCollection(String sessionId, String collectionName, String graphName);
}
