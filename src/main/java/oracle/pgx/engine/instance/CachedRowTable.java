/*
 * Cached row table: an entity table of type ROW wrapping a GmRowTableWithProperties, with only a
 * writable transient form. buildCachedRowTable wraps an existing runtime row table and mirrors
 * each of its named properties as a transient cached property owned by the given session. Row
 * tables carry no labels: setLabels throws and getLabels returns null.
 */
package oracle.pgx.engine.instance;

import java.util.Map;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a cached row table
 *
 */
public abstract class CachedRowTable extends CachedEntityTable<GmRowTableWithProperties> {

  protected static final Logger LOG = LoggerFactory.getLogger(CachedRowTable.class);

  /**
   * The entity is set before properties are added. Each property is created with no parent graph,
   * takes its type and dimension from the runtime property, and is set to that runtime property,
   * so it is already loaded when added.
   */
  public static CachedRowTable buildCachedRowTable(Session session, String name, GmRowTableWithProperties rowTable) {
    CachedRowTable cachedRowTable = new TransientRowTable(name);

    // set the cached object's entity
    cachedRowTable.set(rowTable);

    // set the cached object's name
    cachedRowTable.setName(name);

    // build the properties
    rowTable.getPropertiesWithNames().forEach((propName, prop) -> {
      CachedProperty cachedProperty = new CachedProperty.TransientProperty(propName, null, cachedRowTable.getEntityType(),
          prop.getType(), prop.getDimension(), session);
      cachedProperty.set(prop);
      cachedRowTable.addProperty(cachedProperty);
    });

    return cachedRowTable;
  }

  public static class TransientRowTable extends CachedRowTable {
    public TransientRowTable(String name) {
      // Row tables built here are always writable.
      super(name, false);
    }
  }

  /**
   * Construct a cached row table.
   *
   * @param name
   *            the name of the table
   * @param readOnly
   *            makes the table read only if true
   */
  private CachedRowTable(String name, boolean readOnly) {
    // No parent graph is passed, so a row table is not tied to a CachedGraph.
    super(name, null, readOnly);
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.ROW;
  }

  @Override
  protected RuntimeException propertyNameTaken(String propName) {
    // The message names both the clashing property and this table.
    String errorMsgKey = "ROW_PROPERTY_NAME_TAKEN";
    return new IllegalArgumentException(ErrorMessages.getMessage(errorMsgKey, propName, getName()));
  }

  public Map<String, CachedProperty> getRowProperties() {
    return getProperties();
  }

  @Override
  public void setLabels(GmProperty<?> label) {
    throw new NotImplementedException("labels are not supported with row tables");
  }

  @Override
  public CachedLabels getLabels() {
    return null;
  }

}
