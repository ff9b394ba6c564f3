package oracle.pgx.engine.instance;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.runtime.property.index.GmLabelIndex;

/**
 * Cached label index of a graph for one entity type. The {@link #entityType} decides whether this is a
 * vertex or an edge label index, and {@link #readOnly} whether it is persistent or transient.
 */
public class CachedLabelIndex extends Loadable<GmLabelIndex> {


  private static final String NAME_FOR_VERTEX = "__vertex_label_index__";
  private static final String NAME_FOR_EDGE = "__edge_label_index__";

  private final String graphName;
  private final EntityType entityType;
  private final boolean readOnly;


  private CachedLabelIndex(String graphName, EntityType entityType, boolean readOnly) {
    // Any entity type other than VERTEX gets the edge index name.
    super(entityType == EntityType.VERTEX ? NAME_FOR_VERTEX : NAME_FOR_EDGE);
    this.graphName = graphName;
    this.entityType = entityType;
    this.readOnly = readOnly;
  }

  public String getGraphName() {
    return graphName;
  }


  public EntityType getEntityType() {
    return entityType;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Persistent indexes are read-only; transient ones are writable.
   */
  public static class PersistentLabelIndex extends CachedLabelIndex {
    public PersistentLabelIndex(String graphName, EntityType entityType) {
      super(graphName, entityType, true);
    }
  }
  
  public static class TransientLabelIndex extends CachedLabelIndex {
    public TransientLabelIndex(String graphName, EntityType entityType) {
      super(graphName, entityType, false);
    }
  }
}
