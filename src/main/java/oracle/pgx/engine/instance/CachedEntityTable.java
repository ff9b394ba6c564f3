package oracle.pgx.engine.instance;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.EntityTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;

/**
 * A cached entity table of a graph. An entity table can either represent a vertex table or an
 * edge table. It holds the table's properties and labels.
 *
 * @param <ET> The type of the runtime entity table corresponding to this CachedEntityTable, e.g. {@code GmVertexTableWithProperties}.
 */
public abstract class CachedEntityTable<ET extends EntityTableWithProperties> extends Loadable<ET> implements RenamableResource {

  /**
   * May be null, in which case property changes invalidate no table contexts.
   */
  private final CachedGraph parent;

  private final boolean readOnly;

  /**
   * Insertion order is kept so properties list in the order they were added; insertPropertyAfter
   * and renameProperty replace the whole map to control that order.
   */
  private LinkedHashMap<String, CachedProperty> props = new LinkedHashMap<>();

  /**
   * Constructor.
   *
   * @param name the name of this entity table.
   */
  public CachedEntityTable(String name, CachedGraph parent, boolean readOnly) {
    super(name);
    this.parent = parent;
    this.readOnly = readOnly;
  }

  public abstract EntityType getEntityType();

  public final CachedGraph getParent() {
    return parent;
  }

  public final boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Returns an exception to be thrown by derived classes when trying to add a property with the
   * same name as a property already in the entity table.
   *
   * @param propName
   *  the name of the added property
   * @return the exception to be thrown
   */
  protected abstract RuntimeException propertyNameTaken(String propName);

  /**
   * Gets the cache holding the entity table's properties.
   *
   * @return cache
   *   the cache
   */
  protected Map<String, CachedProperty> getCache() {
    return props;
  }

  /**
   * Rejects a name already in the table, then invalidates the parent's cached contexts for this
   * entity type.
   */
  public void addProperty(CachedProperty prop) {
    checkPropertyCanBeAdded(prop);
    props.put(prop.getName(), prop);
    invalidateTableContextsIfNeeded();
  }

  /**
   * Rebuilds the map so the new property lands right after afterProperty, e.g. for a, b, c and
   * afterProperty "b" the order is a, b, new, c. If afterProperty is not present, the property is
   * not added at all, yet contexts are still invalidated.
   */
  public void insertPropertyAfter(String afterProperty, CachedProperty prop) {
    checkPropertyCanBeAdded(prop);
    LinkedHashMap<String, CachedProperty> newProps = new LinkedHashMap<>();
    props.forEach((inputPropName, inputProp) -> {
      newProps.put(inputPropName, inputProp);
      if (Objects.equals(afterProperty, inputProp.getName())) {
        newProps.put(prop.getName(), prop);
      }
    });
    this.props = newProps;
    invalidateTableContextsIfNeeded();
  }

  /**
   * Checks that a new property can be added to the entity table.
   *
   * @param prop
   *  the new property
   * @throws RuntimeException if the property cannot be added
   */
  private void checkPropertyCanBeAdded(CachedProperty prop) {
    // These checks run only with assertions enabled; otherwise a null property fails with a
    // NullPointerException.
    assert (prop != null);
    assert (prop.getName() != null);
    assert (prop.getEntityType() != null);
    Map<String, CachedProperty> cache = getCache();
    if (cache.containsKey(prop.getName())) {
      throw propertyNameTaken(prop.getName());
    }
  }

  /**
   * Renames a property in this entity table.
   *
   * @param prop
   *  the property to rename
   * @param newName
   *  the new name of the property
   */
  public void renameProperty(CachedProperty prop, String newName) {
    // The map is replaced, so callers holding the result of an earlier getProperties call keep the
    // old map.
    props = RenamableResource.renameResourcePreservingOrdering(props, prop, newName);
    invalidateTableContextsIfNeeded();
  }

  /**
   * Looks up the given property in this entity table.
   *
   * @param name
   *  the name of the looked-up property
   * @return the property
   */
  public CachedProperty lookupProperty(String name) {
    assert (name != null);
    return props.get(name);
  }

  /**
   * Remove property with the given name from this entity table.
   *
   * @param prop
   *  the property
   * @return true if the property was removed
   */
  public boolean removeProperty(CachedProperty prop) {
    // Contexts are invalidated even when nothing was removed. The assert catches a different
    // property object stored under the same name.
    CachedProperty ret = props.remove(prop.getName());
    invalidateTableContextsIfNeeded();
    if (ret != null) {
      assert (ret == prop);
      return true;
    }
    return false;
  }

  /**
   * Skips invalidation when the table already has no properties.
   */
  public void removeAllProperties() {
    if (props.size() > 0) {
      props.clear();
      invalidateTableContextsIfNeeded();
    }
  }

  /**
   * Returns map of all properties for this entity table.
   *
   * @return map of all properties for this table
   */
  public Map<String, CachedProperty> getProperties() {
    return props;
  }

  /**
   * Returns all properties accessible by the session.
   *
   * @param session a session
   * @return all properties accessible by the session
   */
  public Stream<CachedProperty> getPropertiesAccessibleBySession(Session session) {
    return props.values().stream().filter(prop -> prop.isAccessibleFrom(session));
  }

  public abstract void setLabels(GmProperty<?> labels);

  public abstract CachedLabels getLabels();

  /**
   * Only this table's entity type is invalidated; tables of the other type keep their contexts.
   */
  private void invalidateTableContextsIfNeeded() {
    // a table without a parent graph has no contexts to invalidate
    if (parent != null) {
      parent.invalidateTablesContext(getEntityType());
    }
  }

}
