package oracle.pgx.engine.instance;

import java.net.URI;
import java.util.Objects;

import oracle.pgx.api.internal.Property;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Base class for properties of a cached graph.
 *
 * @param <T>
 *      the type of the resource represented by this property.
 */
public class AbstractCachedProperty<T extends GmProperty<?>> extends Loadable<T> {

  private final CachedGraph parent;
  private final EntityType entityType;
  private final PropertyType type;
  private final int dimension;
  /**
   * Set from the readOnly argument; isReadOnly returns it.
   */
  private final boolean readOnly;
  private boolean published = false;
  // Session owning this property, if any.
  private Session owner;


  /**
   * Creates a cached property (which can be scalar or vector).
   *
   * @param name
   *      the name of the property.
   * @param parent
   *      the parent graph of the property.
   * @param entityType
   *      the type (vertex or edge) of the property.
   * @param type
   *      the type of the property.
   * @param readOnly
   *      true iff the property is a read-only property.
   */
  protected AbstractCachedProperty(String name, CachedGraph parent, EntityType entityType, PropertyType type,
      boolean readOnly) {
    // Dimension -1 is used when no dimension is given.
    this(name, parent, entityType, type, -1, readOnly);
  }

  /**
   * Creates a cached property (which can be scalar or vector).
   *
   * @param name
   *      the name of the property.
   * @param parent
   *      the parent graph of the property.
   * @param entityType
   *      the type (vertex or edge) of the property.
   * @param type
   *      the type of the property.
   * @param dimension
   *      the dimension of the property.
   * @param readOnly
   *      true iff the property is a read-only property.
   */
  protected AbstractCachedProperty(String name, CachedGraph parent, EntityType entityType, PropertyType type,
      int dimension, boolean readOnly) {
    super(name);
    this.parent = parent;
    this.entityType = entityType;
    this.type = type;
    this.dimension = dimension;
    this.readOnly = readOnly;
  }

  /**
   * Creates a result object represented by this cached property.
   *
   * @param graphName
   *      the name prefix of the instance
   * @param baseURI
   *      the base URI of the request this result is created with
   * @return the result
   */
  public Property createPropertyResult(String graphName, URI baseURI) {
    // The result's writable flag is the negation of read-only.
    return new Property(getName(), getEntityType(), getType(), getDimension(), !isReadOnly(), graphName, baseURI);
  }

  public void setPublished(boolean published) {
    this.published = published;
  }

  public void setOwner(Session owner) {
    this.owner = owner;
  }

  public boolean isReadOnly() {
    return this.readOnly;
  }

  public EntityType getEntityType() {
    return this.entityType;
  }

  public CachedGraph getParent() {
    return parent;
  }

  public PropertyType getType() {
    return this.type;
  }

  public int getDimension() {
    return this.dimension;
  }

  public boolean isPublished() {
    return published;
  }

  public Session getOwner() {
    return owner;
  }

  /**
   * Read-only and published properties are visible to every session; others only to their owner.
   * An unowned property matches a null session.
   */
  public boolean isAccessibleFrom(Session session) {
    return isReadOnly() || isPublished() || isOwnedBy(session);
  }

  /**
   * Private means neither published nor read-only, regardless of owner.
   */
  public boolean isSessionPrivate() {
    return !isPublished() && !isReadOnly();
  }

  public boolean isOwnedBy(Session session) {
    return Objects.equals(owner, session);
  }
}
