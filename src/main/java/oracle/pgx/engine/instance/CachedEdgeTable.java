package oracle.pgx.engine.instance;

import java.util.Map;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CachedEntityTable Edge TableResource.
 */
public abstract class CachedEdgeTable extends CachedEntityTable<GmEdgeTableWithProperties> {

  // logger
  protected static final Logger LOG = LoggerFactory.getLogger(CachedEdgeTable.class);

  /**
   * Persistent CachedEntityTable Edge TableResource.
   */
  public static class PersistentEdgeTable extends CachedEdgeTable {
    /**
     * Marks the table read-only through the base constructor, unlike TransientEdgeTable which
     * passes false.
     */
    public PersistentEdgeTable(
        CachedVertexTable sourceVertexTable,
        CachedVertexTable destinationVertexTable,
        String name,
        CachedGraph parent
    ) {
      super(sourceVertexTable, destinationVertexTable, name, parent, true);
    }
  }

  /**
   * Transient CachedEntityTable Edge TableResource.
   */
  public static class TransientEdgeTable extends CachedEdgeTable {
    /**
     * Same wiring as PersistentEdgeTable except that the table is created writable.
     */
    public TransientEdgeTable(
        CachedVertexTable sourceVertexTable,
        CachedVertexTable destinationVertexTable,
        String name,
        CachedGraph parent
    ) {
      super(sourceVertexTable, destinationVertexTable, name, parent, false);
    }
  }

  /**
   * The source vertex table
   */
  private final CachedVertexTable sourceVertexTable;

  /**
   * The destination vertex table
   */
  private final CachedVertexTable destinationVertexTable;

  /**
   * The edge label.
   */
  private CachedEdgeLabel edgeLabel;

  /**
   * Creates a new, empty {@code CachedEdgeTable} for an existing graph.
   *
   * @param sourceVertexTable the source vertex table
   * @param destinationVertexTable the destination vertex table
   * @param name the name
   */
  private CachedEdgeTable(CachedVertexTable sourceVertexTable, CachedVertexTable destinationVertexTable,
      String name, CachedGraph parent, boolean readOnly) {
    // The label holder is always a PersistentEdgeLabel, even for a transient table, and starts
    // with a null label property until setEdgeLabel is called.
    super(name, parent, readOnly);
    this.sourceVertexTable = sourceVertexTable;
    this.destinationVertexTable = destinationVertexTable;
    // The parent graph may be null here; the label is built with whatever parent was given.
    this.edgeLabel = new CachedEdgeLabel.PersistentEdgeLabel(parent);
    edgeLabel.set(null);
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.EDGE;
  }

  /**
   * Gets the source vertex table.
   *
   * @return the source vertex table
   */
  public CachedVertexTable getSourceVertexTable() {
    return sourceVertexTable;
  }

  /**
   * Gets the destination vertex table.
   *
   * @return the destination vertex table.
   */
  public CachedVertexTable getDestinationVertexTable() {
    return destinationVertexTable;
  }

  /**
   * Called by the base class when a property name is already present in this edge table; the
   * message names both the property and this table.
   */
  @Override
  protected RuntimeException propertyNameTaken(String propName) {
    return new IllegalArgumentException(ErrorMessages.getMessage("EDGE_PROPERTY_NAME_TAKEN",
        new Object[]{propName, getName()}));
  }

  /**
   * Gets the pgx edge properties dictionary.
   *
   * @return the pgx edge properties dictionary
   */
  public Map<String, CachedProperty> getEdgeProperties() {
    // Returns the live property map of the base class, so changes made through it skip the
    // duplicate check and context invalidation.
    return getProperties();
  }

  /**
   * Only a GmStringProperty is accepted; any other GmProperty type fails here with a
   * ClassCastException.
   */
  @Override
  public void setLabels(GmProperty<?> labels) {
    setEdgeLabel((GmStringProperty) labels);
  }

  /**
   * Sets the edge labels.
   *
   * @param label the edge labels
   */
  public void setEdgeLabel(GmStringProperty label) {
    this.edgeLabel.set(label);
  }

  @Override
  public CachedLabels getLabels() {
    return getEdgeLabel();
  }

  /**
   * Gets the edge labels.
   *
   * @return the edge labels
   */
  public CachedEdgeLabel getEdgeLabel() {
    return edgeLabel;
  }
}
