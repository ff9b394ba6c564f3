/*
 * Adds to an edge table and its properties the vertex tables with properties at its two ends, and
 * uses the edge label as the table's labels; GmGraphWithProperties.validate checks that these ends
 * match the edge table's own source and destination vertex tables.
 */
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * An edge table with its properties, edge label (null if it has none) and the source and
 * destination vertex tables.
 */
public class GmEdgeTableWithProperties extends GmEntityTableWithProperties<GmEdgeTable> {

  /**
   * validate requires the entity tables of both ends to be the very objects the edge table names
   * as its source and destination.
   */
  private final GmVertexTableWithProperties sourceTable;
  private final GmVertexTableWithProperties destinationTable;
  private GmStringProperty edgeLabel;

  public GmEdgeTableWithProperties(GmVertexTableWithProperties sourceTable,
      GmVertexTableWithProperties destinationTable, GmEdgeTable table, PropertyMap properties,
      GmStringProperty edgeLabel) {
    // With ownsTable true, close also closes the edge table if it is a MemoryResource.
    this(sourceTable, destinationTable, table, properties, edgeLabel, true);
  }

  public GmEdgeTableWithProperties(GmVertexTableWithProperties sourceTable,
      GmVertexTableWithProperties destinationTable, GmEdgeTable table, PropertyMap properties,
      GmStringProperty edgeLabel, boolean ownsTable) {
    super(table, properties, ownsTable);
    this.sourceTable = sourceTable;
    this.destinationTable = destinationTable;
    this.edgeLabel = edgeLabel;
  }

  public GmEdgeTable getEdgeTable() {
    return getEntityTable();
  }

  public GmVertexTableWithProperties getSourceTable() {
    return sourceTable;
  }

  public GmVertexTableWithProperties getDestinationTable() {
    return destinationTable;
  }

  public GmStringProperty getEdgeLabel() {
    return edgeLabel;
  }

  public void setEdgeLabel(GmStringProperty edgeLabel) {
    this.edgeLabel = edgeLabel;
  }

  /**
   * Because the edge label is the labels property, getSizeInBytes counts it and validateSizes
   * requires one value per edge.
   */
  @Override
  public GmStringProperty getLabels() {
    return edgeLabel;
  }
}
