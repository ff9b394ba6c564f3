package oracle.pgx.engine.instance;

import java.net.URI;

import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.runtime.collection.GmCollection;

/**
 * A {@link CollectionContainer} stores a set of collections that can be accessed from the outside.
 * This extends {@link AutoCloseable} to release resources allocated.
 */
public abstract class CollectionContainer implements AutoCloseable {

  private final String graphName;

  /**
   * Implementations release the memory that backs their collections.
   */
  @Override
  public abstract void close();

  /**
   * Returns {@link CollectionProxy} interface for the internal collection corresponding to the
   * given collection ID.
   *
   * @param collectionId the collection ID
   * @param baseUri for the pgx-server to fetch collection data
   * @return corresponding collection
   */
  public abstract CollectionProxy getCollectionProxy(long collectionId, URI baseUri);

  /**
   * Constructor
   *
   * @param graphName name of the graph in which the collections are stored
   */
  public CollectionContainer(String graphName) {
    this.graphName = graphName;
  }

  /**
   * Gets the name of the graph where the collections are stored.
   *
   * @return name of the graph where the collections are stored
   */
  public String getGraphName() {
    return graphName;
  }

  /**
   * Returns the element type of the collections stored in the container
   *
   * @return the element type
   */
  public abstract EntityType getElementType();

  /**
   * Extracts the collection corresponding to {@code collectionId}. It will call {@code allocator}
   * to allocate the necessary resources.
   *
   * @param collectionId the collection id
   * @param allocator the allocator being used to allocate the extracted collection
   * @return a mutable instance of {@code GmCollection} corresponding to {@code collectionId}
   */
  public abstract GmCollection extractMutableCollection(long collectionId, Allocator allocator);

  /**
   * Retrieves the {@link CollectionType} of the underlying collections.
   *
   * @return a collection type.
   */
  public abstract CollectionType getType();

  /**
   * Checks whether a collection with id {@code collectionId} contains an element {@code element}.
   *
   * @param collectionId id of the collection to check
   * @param element element to check
   * @return true if the collection contains the element, false otherwise
   */
  public abstract boolean contains(long collectionId, Object element);

}
