/*
 * Cached vertex table of a graph wrapping a GmVertexTableWithProperties, in a read-only persistent
 * form and a writable transient form. Besides the properties kept by CachedEntityTable, it holds a
 * cached vertex label property and a cached vertex label index. Both are created empty at
 * construction and filled later through their setters. setLabels is the generic entry point; it
 * narrows its argument to a string set and then stores it.
 */
package oracle.pgx.engine.instance;

import java.util.Map;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CachedVertexTable extends CachedEntityTable<GmVertexTableWithProperties> {

  protected static final Logger LOG = LoggerFactory.getLogger(CachedVertexTable.class);

  public static class PersistentVertexTable extends CachedVertexTable {
    public PersistentVertexTable(String name, CachedGraph parent) {
      super(name, parent, true);
    }
  }
  
  public static class TransientVertexTable extends CachedVertexTable {
    public TransientVertexTable(String name, CachedGraph parent) {
      super(name, parent, false);
    }
  }

  private CachedVertexLabels vertexLabels;
  private CachedLabelIndex vertexLabelsIndex;

  /**
   * Construct a cached vertex table.
   *
   * @param name
   *            the name of the table
   * @param parent
   *            the graph the table belongs to
   * @param readOnly
   *            makes the table read only if true
   */
  private CachedVertexTable(String name, CachedGraph parent, boolean readOnly) {
    super(name, parent, readOnly);
    // The label and index holders are always the persistent kinds, whatever readOnly is, and each
    // holds null until setVertexLabels or setVertexLabelsIndex is called.
    this.vertexLabels = new CachedVertexLabels.PersistentVertexLabels(parent);
    this.vertexLabels.set(null);

    // The table's own name is passed in the index's graph name slot.
    this.vertexLabelsIndex = new CachedLabelIndex.PersistentLabelIndex(name, EntityType.VERTEX);
    this.vertexLabelsIndex.set(null);
    
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.VERTEX;
  }

  @Override
  protected RuntimeException propertyNameTaken(String propName) {
    // The message names both the clashing property and this table.
    String errorMsgKey = "NODE_PROPERTY_NAME_TAKEN";
    return new IllegalArgumentException(ErrorMessages.getMessage(errorMsgKey, propName, getName()));
  }

  public Map<String, CachedProperty> getVertexProperties() {
    return getProperties();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setLabels(GmProperty<?> label) {
    // The cast throws ClassCastException for a property that is not a GmSetProperty; its element
    // type is not checked at runtime.
    setVertexLabels((GmSetProperty<String>) label);
  }
  
  public void setVertexLabels(GmSetProperty<String> labels) {
    this.vertexLabels.set(labels);
  }

  @Override
  public CachedLabels getLabels() {
    return getVertexLabels();
  }
  
  public CachedVertexLabels getVertexLabels() {
    return this.vertexLabels;
  }
  
  public CachedLabelIndex getVertexLabelsIndex() {
    return this.vertexLabelsIndex;
  }
  
  public void setVertexLabelsIndex(GmLabelIndex labelIndex) {
    vertexLabelsIndex.set(labelIndex);
  }
  
}
