package oracle.pgx.engine.instance;

import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.collection.GmCollection;

/**
 * A collection that was registered to a session.
 */
public class CachedCollection extends Loadable<GmCollection> {

  private final String graphName;
  private final CollectionType type;
  private final EntityType elementType;
  private final PropertyType contentType;

  /**
   * Creates a cached collection.
   *
   * @param name
   *      the name of the collection
   * @param graphName
   *      the name of the parent graph of the collection
   * @param type
   *      the type of the collection
   * @param elementType
   *      the type of the elements of the collection
   */
  public CachedCollection(String name, String graphName, CollectionType type, EntityType elementType) {
    super(name);
    this.graphName = graphName;
    this.type = type;
    this.elementType = elementType;
    // Content type derives from the entity type, so both stay consistent.
    this.contentType = elementType.toPropertyType();
  }

  /**
   * Creates a cached collection.
   *
   * @param name
   *      the name of the collection
   * @param graphName
   *      the name of the parent graph of the collection
   * @param type
   *      the type of the collection
   * @param contentType
   *      the type of the elements
   */
  public CachedCollection(String name, String graphName, CollectionType type, PropertyType contentType) {
    super(name);
    this.graphName = graphName;
    this.type = type;
    this.contentType = contentType;
    // Non-entity content types leave elementType null.
    this.elementType = contentType.toEntityType().orElse(null);
  }

  /**
   * Returns the name of the graph of a cached collection.
   *
   * @return the name
   */
  public String getGraphName() {
    return graphName;
  }

  /**
   * Returns the type of the cached collection.
   *
   * @return the type
   */
  public CollectionType getType() {
    return type;
  }

  /**
   * Returns the element type of the cached collection.
   *
   * @return the element type
   */
  public EntityType getElementType() {
    return elementType;
  }

  /**
   * Returns the type of the elements.
   *
   * @return the type
   */
  public PropertyType getContentType() {
    return contentType;
  }

  /**
   * Returns true iff a collection is a graph entity collection.
   *
   * @return true iff a collection is a graph entity collection
   */
  public boolean isGraphEntityCollection() {
    // Only vertex and edge contents count as graph entity collections.
    return contentType == PropertyType.VERTEX || contentType == PropertyType.EDGE;
  }
}
