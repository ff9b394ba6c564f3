package oracle.pgx.runtime.delta.changeset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import oracle.pgx.common.types.ChangeType;

/**
 * The changes to apply to a graph (or to an empty one): vertices by key and edges by key that are
 * added, removed or modified, with new property values and label changes. An element has one
 * entry; later changes to it are merged into it.
 */
public class ChangeSet {

  private final Map<Object, VertexChange> vertexChanges;
  private final Long2ObjectMap<EdgeChange> edgeChanges;

  public ChangeSet(int expectedVertexChanges, int expectedEdgeChanges) {
    vertexChanges = new LinkedHashMap<>(Math.max(16, expectedVertexChanges * 2));
    edgeChanges = new Long2ObjectLinkedOpenHashMap<>(expectedEdgeChanges);
  }

  /** The changes of one vertex. */
  public static final class VertexChange {
    private ChangeType type = ChangeType.MODIFY;
    private final Map<String, Object> propertyValues = new HashMap<>();
    private final Set<String> addedLabels = new HashSet<>();
    private final Set<String> removedLabels = new HashSet<>();

    public ChangeType getType() {
      return type;
    }

    public Map<String, Object> getPropertyValues() {
      return propertyValues;
    }

    public Set<String> getAddedLabels() {
      return addedLabels;
    }

    public Set<String> getRemovedLabels() {
      return removedLabels;
    }
  }

  /** The changes of one edge, with the keys of its end points. */
  public static final class EdgeChange {
    private ChangeType type = ChangeType.MODIFY;
    private final Object srcKey;
    private final Object dstKey;
    private final Map<String, Object> propertyValues = new HashMap<>();
    private String label;

    EdgeChange(Object srcKey, Object dstKey) {
      this.srcKey = srcKey;
      this.dstKey = dstKey;
    }

    public ChangeType getType() {
      return type;
    }

    public Object getSrcKey() {
      return srcKey;
    }

    public Object getDstKey() {
      return dstKey;
    }

    public Map<String, Object> getPropertyValues() {
      return propertyValues;
    }

    /** The new label, or null if unchanged. */
    public String getLabel() {
      return label;
    }
  }

  /** Vertex changes by vertex key, in the order the vertices were first changed. */
  public Map<Object, VertexChange> getVertexChanges() {
    return vertexChanges;
  }

  /** Edge changes by edge key, in the order the edges were first changed. */
  public Long2ObjectMap<EdgeChange> getEdgeChanges() {
    return edgeChanges;
  }

  /** The changes recorded for the edge, or null. */
  public EdgeChange getChangesForEdge(long edgeKey) {
    return edgeChanges.get(edgeKey);
  }

  public ChangeSet addVertex(Object vertexKey) {
    vertex(vertexKey).type = ChangeType.ADD;
    return this;
  }

  public ChangeSet removeVertex(Object vertexKey) {
    VertexChange change = vertex(vertexKey);
    change.type = ChangeType.REMOVE;
    change.propertyValues.clear();
    change.addedLabels.clear();
    change.removedLabels.clear();
    return this;
  }

  public ChangeSet setAllVertexPropertyValues(Object vertexKey, Map<String, Object> values) {
    vertex(vertexKey).propertyValues.putAll(values);
    return this;
  }

  public ChangeSet addVertexLabel(Object vertexKey, String label) {
    VertexChange change = vertex(vertexKey);
    change.removedLabels.remove(label);
    change.addedLabels.add(label);
    return this;
  }

  public ChangeSet removeVertexLabel(Object vertexKey, String label) {
    VertexChange change = vertex(vertexKey);
    change.addedLabels.remove(label);
    change.removedLabels.add(label);
    return this;
  }

  public ChangeSet addEdge(long edgeKey, Object srcKey, Object dstKey) {
    EdgeChange change = new EdgeChange(srcKey, dstKey);
    change.type = ChangeType.ADD;
    edgeChanges.put(edgeKey, change);
    return this;
  }

  /** Removing an edge added by this change set drops it. */
  public ChangeSet removeEdge(long edgeKey, Object srcKey, Object dstKey) {
    EdgeChange old = edgeChanges.get(edgeKey);
    if (old != null && old.type == ChangeType.ADD) {
      edgeChanges.remove(edgeKey);
    } else {
      EdgeChange change = new EdgeChange(srcKey, dstKey);
      change.type = ChangeType.REMOVE;
      edgeChanges.put(edgeKey, change);
    }
    return this;
  }

  public ChangeSet setAllEdgePropertyValues(long edgeKey, Object srcKey, Object dstKey, Map<String, Object> values) {
    edge(edgeKey, srcKey, dstKey).propertyValues.putAll(values);
    return this;
  }

  public ChangeSet setEdgeLabel(long edgeKey, Object srcKey, Object dstKey, String label) {
    edge(edgeKey, srcKey, dstKey).label = label;
    return this;
  }

  private VertexChange vertex(Object vertexKey) {
    return vertexChanges.computeIfAbsent(vertexKey, k -> new VertexChange());
  }

  private EdgeChange edge(long edgeKey, Object srcKey, Object dstKey) {
    EdgeChange change = edgeChanges.get(edgeKey);
    if (change == null) {
      change = new EdgeChange(srcKey, dstKey);
      edgeChanges.put(edgeKey, change);
    }
    return change;
  }
}
