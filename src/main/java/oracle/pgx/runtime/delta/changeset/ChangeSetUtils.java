/*
 * Rebuilds a graph from a change set in one pass of apply. It renumbers the vertices (kept old
 * ones in old order, then added ones in change-set order), lists the kept and then the added
 * edges, and builds a new graph from those lists. Along the way it fills old-to-new vertex and
 * edge id maps, which carry old property and label values to the new ids. Changed values are
 * written last, so they win over old values and defaults.
 */
package oracle.pgx.runtime.delta.changeset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongUnaryOperator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.delta.changeset.ChangeSet.EdgeChange;
import oracle.pgx.runtime.delta.changeset.ChangeSet.VertexChange;
import oracle.pgx.runtime.mutation.MutationSupport;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Applies a change set to an empty graph or to a copy of a single-table graph. The result has the
 * configured properties, sized to it: elements from the old graph keep their values, new ones get
 * the configured default, and then the changed values are written. Removed vertices take their
 * edges with them; an added edge naming a vertex the result lacks is refused.
 */
public final class ChangeSetUtils {

  private ChangeSetUtils() {
  }

  /**
   * With no old graph, vertexIdType must be non-null, since there is no key type to fall back on;
   * only ADD changes put vertices and edges into the result.
   */
  public static GmGraphWithProperties createGraphFromChangeSet(DataStructureFactory factory, ChangeSet changeSet,
      List<GraphPropertyConfig> vertexPropertyConfig, List<GraphPropertyConfig> edgePropertyConfig,
      IdType vertexIdType) {
    return apply(factory, null, vertexPropertyConfig, edgePropertyConfig, new PropertyMap(), new PropertyMap(),
        changeSet, vertexIdType);
  }

  /**
   * @param vertexProperties the old graph's vertex properties by name (new ones may be empty)
   * @param edgeProperties the old graph's edge properties by name (new ones may be empty)
   */
  public static GmGraphWithProperties updateGraphFromChangeSet(GmGraphWithProperties oldGraph,
      List<GraphPropertyConfig> vertexPropertyConfig, List<GraphPropertyConfig> edgePropertyConfig,
      PropertyMap vertexProperties, PropertyMap edgeProperties, ChangeSet changeSet, IdType vertexIdType) {
    // The result uses the old graph's array factory, and a null vertexIdType falls back to the old
    // graph's key type.
    return apply(oldGraph.getGraph().getArrayFactory(), oldGraph, vertexPropertyConfig, edgePropertyConfig,
        vertexProperties, edgeProperties, changeSet, vertexIdType);
  }

  private static GmGraphWithProperties apply(DataStructureFactory factory, GmGraphWithProperties old,
      List<GraphPropertyConfig> vertexConfig, List<GraphPropertyConfig> edgeConfig, PropertyMap oldVertexProps,
      PropertyMap oldEdgeProps, ChangeSet changeSet, IdType vertexIdType) {
    GmGraph oldGraph = old == null ? null : old.getGraph();
    IdType idType = vertexIdType != null ? vertexIdType : oldGraph.getVertexKeyType();
    Map<Object, VertexChange> vertexChanges = new LinkedHashMap<>();
    // Change keys are normalized like the old graph's keys so that lookups match: with LONG keys
    // an Integer 5 and a Long 5 both become 5L. If two keys collide this way, the later change
    // replaces the earlier one instead of merging with it.
    changeSet.getVertexChanges().forEach((key, change) -> vertexChanges.put(normalize(key, idType), change));
    Long2ObjectMap<EdgeChange> edgeChanges = changeSet.getEdgeChanges();

    // vertices: the old ones not removed, then the added ones
    int oldN = oldGraph == null ? 0 : oldGraph.numVertices();
    // Kept vertices are renumbered densely in old order, and removed ones map to -1. With four old
    // vertices and vertex 1 removed, oldToNew is [0, -1, 1, 2] and newToOld starts [0, 2, 3].
    int[] oldToNew = new int[oldN];
    IntArrayList newToOld = new IntArrayList();
    List<Object> keys = new ArrayList<>();
    for (int v = 0; v < oldN; v++) {
      Object key = normalize(oldGraph.vertexIdToKey(v), idType);
      VertexChange change = vertexChanges.get(key);
      oldToNew[v] = change != null && change.getType() == ChangeType.REMOVE ? -1 : keys.size();
      if (oldToNew[v] != -1) {
        newToOld.add(v);
        keys.add(key);
      }
    }
    vertexChanges.forEach((key, change) -> {
      // An added key gets the next id only if the old graph lacks it; adding an existing key keeps
      // the old vertex. A newToOld of -1 marks a vertex with no old values.
      if (change.getType() == ChangeType.ADD && (oldGraph == null || oldGraph.vertexKeyToId(key) == -1)) {
        newToOld.add(-1);
        keys.add(key);
      }
    });
    VertexKeyMapping mapping = VertexKeyMapping.of(idType, keys.toArray());
    int n = keys.size();

    // edges: the old ones not removed and between kept vertices, then the added ones
    IntArrayList src = new IntArrayList();
    IntArrayList dst = new IntArrayList();
    LongArrayList from = new LongArrayList();
    LongArrayList edgeKeys = new LongArrayList();
    for (int v = 0; v < oldN; v++) {
      // The old edges of v run from begin(v) to begin(v + 1) and end at nodeIdx(e). An edge is
      // kept only if both its ends are kept and its key is not removed, and from records its old
      // index.
      for (long e = oldGraph.begin(v); e < oldGraph.begin(v + 1); e++) {
        long key = oldGraph.edgeId2LongKey(e);
        EdgeChange change = edgeChanges.get(key);
        int d = oldToNew[oldGraph.nodeIdx(e)];
        if (oldToNew[v] != -1 && d != -1 && (change == null || change.getType() != ChangeType.REMOVE)) {
          src.add(oldToNew[v]);
          dst.add(d);
          from.add(e);
          edgeKeys.add(key);
        }
      }
    }
    for (Long2ObjectMap.Entry<EdgeChange> entry : edgeChanges.long2ObjectEntrySet()) {
      EdgeChange change = entry.getValue();
      // An ADD edge whose key the old graph already has is not listed again. Its endpoints are
      // looked up in the new mapping, so naming a removed or never-added vertex throws.
      if (change.getType() == ChangeType.ADD && (oldGraph == null || oldGraph.edgeKeyToId(entry.getLongKey()) == -1)) {
        src.add(vertexId(mapping, change.getSrcKey()));
        dst.add(vertexId(mapping, change.getDstKey()));
        from.add(-1);
        edgeKeys.add(entry.getLongKey());
      }
    }
    int m = src.size();

    // A new graph gets the default table names; otherwise the old graph's first vertex and edge
    // table names are reused.
    String vertexTableName = old == null ? GmGraphWithProperties.DEFAULT_VERTEX_TABLE_NAME
        : old.getVertexTablesWithNames().keySet().iterator().next();
    String edgeTableName = old == null ? GmGraphWithProperties.DEFAULT_EDGE_TABLE_NAME
        : old.getEdgeTablesWithNames().keySet().iterator().next();
    // The result is undirected only if the old graph is; a graph built from scratch is directed.
    GmGraph.Builder builder = new GmGraph.Builder(factory, oldGraph == null || oldGraph.isDirected());
    builder.addVertexTable(vertexTableName, mapping);
    builder.addEdgeTable(edgeTableName, 0, 0, src.toIntArray(), dst.toIntArray(), edgeKeys.toLongArray());
    GmGraph graph = builder.build();
    // as every graph of the engine, a built one has its in-edges (removing a vertex reads them)
    graph.makeReverseEdges();
    // newEdge[i] is the built table's index of the edge at list position i. Old values and labels
    // are copied to that index, not to position i.
    long[] newEdge = builder.getEdgeIndices(0);
    GmEdgeTable edgeTable = graph.getMainEdgeTable();
    // Old edges that were dropped stay -1. With old edges 0 to 4 and edge 2 removed, from is [0,
    // 1, 3, 4], and if newEdge is [0, 1, 2, 3] this becomes [0, 1, -1, 2, 3]. toIntExact throws
    // ArithmeticException above Integer.MAX_VALUE old edges.
    long[] oldToNewEdge = new long[oldGraph == null ? 0 : Math.toIntExact(oldGraph.numEdges())];
    Arrays.fill(oldToNewEdge, -1);
    for (int i = 0; i < m; i++) {
      if (from.getLong(i) != -1) {
        oldToNewEdge[(int) from.getLong(i)] = newEdge[i];
      }
    }

    // properties: old values, defaults for new elements, then the changed values
    PropertyMap vertexProps = new PropertyMap();
    for (GraphPropertyConfig config : vertexConfig) {
      // Vertex values copy from old id newToOld[i] to new id i. Only configured properties are
      // carried over, so an old property missing from the config is dropped.
      GmProperty<?> p = newProperty(factory, graph, config, oldVertexProps.get(config.getName()), n, oldN,
          n, i -> newToOld.getInt((int) i), i -> i, oldToNew, oldToNewEdge);
      vertexChanges.forEach((key, change) -> {
        int v = mapping.getVertexId(key);
        // Changes to vertices not in the result, or to names not configured, are ignored.
        if (v != -1 && change.getPropertyValues().containsKey(config.getName())) {
          set(p, v, change.getPropertyValues().get(config.getName()), mapping, edgeTable);
        }
      });
      vertexProps.put(config.getName(), p);
    }
    PropertyMap edgeProps = new PropertyMap();
    for (GraphPropertyConfig config : edgeConfig) {
      long oldM = oldGraph == null ? 0 : oldGraph.numEdges();
      // Edge values copy from old index from[i] to newEdge[i]; added edges keep the default.
      GmProperty<?> p = newProperty(factory, graph, config, oldEdgeProps.get(config.getName()), m, oldM,
          m, i -> from.getLong((int) i), i -> newEdge[(int) i], oldToNew, oldToNewEdge);
      for (Long2ObjectMap.Entry<EdgeChange> entry : edgeChanges.long2ObjectEntrySet()) {
        // Changes to edges not in the result, which keyToIndex reports as -1, are skipped.
        long e = edgeTable.keyToIndex(entry.getLongKey());
        if (e != -1 && entry.getValue().getPropertyValues().containsKey(config.getName())) {
          set(p, e, entry.getValue().getPropertyValues().get(config.getName()), mapping, edgeTable);
        }
      }
      edgeProps.put(config.getName(), p);
    }

    // labels, if the old graph or the changes have any
    GmSetProperty<String> oldVertexLabels = old == null ? null : old.getVertexLabels();
    GmSetProperty<String> vertexLabels = null;
    // A label property is made only if the old graph has one or some change adds a label; removals
    // alone on an unlabeled graph make none.
    if (oldVertexLabels != null || vertexChanges.values().stream().anyMatch(c -> !c.getAddedLabels().isEmpty())) {
      vertexLabels = new GmStringSetProperty(factory, n);
      for (int v = 0; v < n; v++) {
        if (oldVertexLabels != null && newToOld.getInt(v) != -1) {
          vertexLabels.set(v, oldVertexLabels.get(newToOld.getInt(v)));
        }
      }
      for (Map.Entry<Object, VertexChange> entry : vertexChanges.entrySet()) {
        VertexChange change = entry.getValue();
        int v = mapping.getVertexId(entry.getKey());
        if (v != -1 && (!change.getAddedLabels().isEmpty() || !change.getRemovedLabels().isEmpty())) {
          // A new set is built from the stored one, with removals applied before additions, and
          // then stored back with set.
          Set<String> labels = new HashSet<>(vertexLabels.get(v));
          labels.removeAll(change.getRemovedLabels());
          labels.addAll(change.getAddedLabels());
          vertexLabels.set(v, labels);
        }
      }
    }
    GmStringProperty oldEdgeLabel = old == null ? null : old.getEdgeLabel();
    GmStringProperty edgeLabel = null;
    // The same rule holds for edge labels. Old labels move from from[i] to newEdge[i], and then
    // each changed label is set on its edge in the result.
    if (oldEdgeLabel != null || edgeChanges.values().stream().anyMatch(c -> c.getLabel() != null)) {
      edgeLabel = new GmStringProperty(factory, m);
      for (int i = 0; i < m; i++) {
        if (oldEdgeLabel != null && from.getLong(i) != -1) {
          edgeLabel.set(newEdge[i], oldEdgeLabel.get(from.getLong(i)));
        }
      }
      for (Long2ObjectMap.Entry<EdgeChange> entry : edgeChanges.long2ObjectEntrySet()) {
        long e = edgeTable.keyToIndex(entry.getLongKey());
        if (e != -1 && entry.getValue().getLabel() != null) {
          edgeLabel.set(e, entry.getValue().getLabel());
        }
      }
    }

    GmVertexTableWithProperties vertexTable =
        new GmVertexTableWithProperties(graph.getMainVertexTable(), vertexProps, vertexLabels);
    Map<String, GmVertexTableWithProperties> vertexTables = new LinkedHashMap<>();
    vertexTables.put(vertexTableName, vertexTable);
    Map<String, GmEdgeTableWithProperties> edgeTables = new LinkedHashMap<>();
    edgeTables.put(edgeTableName,
        new GmEdgeTableWithProperties(vertexTable, vertexTable, edgeTable, edgeProps, edgeLabel));
    return new GmGraphWithProperties(factory, graph, vertexTables, edgeTables);
  }
  /**
   * A property for the config (like the old one if there is one) of size values, at the configured
   * default, with value from(j) of the old property (if it has oldSize values) at index to(j) for
   * j below count where from(j) is not -1.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static GmProperty<?> newProperty(DataStructureFactory factory, GmGraph graph, GraphPropertyConfig config,
      GmProperty<?> old, long size, long oldSize, long count, LongUnaryOperator from, LongUnaryOperator to,
      int[] oldToNew, long[] oldToNewEdge) {
    // A property the old graph has is allocated like that one; otherwise the config's dimension
    // picks a vector or a scalar property.
    GmProperty p;
    if (old != null) {
      p = MutationSupport.allocateLike(factory, graph, old, size);
    } else if (config.getDimension() > 0) {
      p = JavaPropertyFactory.allocateVectorPropertyForSize(factory, config.getType(), size, config.getDimension());
    } else {
      p = JavaPropertyFactory.allocatePropertyForSize(factory, graph, config.getType(), size);
    }
    // The default, converted to the property type, fills all size entries, but never vertex- or
    // edge-typed properties.
    if (config.getDefault() != null && !config.getType().isNodeOrEdge()) {
      p.fill(convert(config.getDefault(), config.getType()), 0, size);
    }
    // Old values are copied only when the old property has the expected old size, so an empty
    // property given for a new name is skipped whenever the old graph had elements.
    if (old != null && old.size() == oldSize) {
      for (long j = 0; j < count; j++) {
        long f = from.applyAsLong(j);
        if (f != -1) {
          old.copy(f, p, to.applyAsLong(j), 1);
        }
      }
      // Runs once after the copy loop, with both id maps, so it sees every copied value.
      MutationSupport.remapIds(p, oldToNew, oldToNewEdge);
    }
    return p;
  }

  /** Sets a changed value; vertex and edge values are keys, turned into ids of the result. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void set(GmProperty p, long idx, Object value, VertexKeyMapping mapping, GmEdgeTable edgeTable) {
    // A null value writes nothing, which leaves the old value or the default in place.
    if (value == null) {
      return;
    }
    // Vertex values are keys turned into new ids through the mapping, and edge values are numeric
    // keys turned into edge indices. Vector values (dimension above 0) are stored as given.
    if (p.getType() == PropertyType.VERTEX) {
      value = mapping.getVertexId(value);
    } else if (p.getType() == PropertyType.EDGE) {
      value = edgeTable.keyToIndex(((Number) value).longValue());
    } else if (p.getDimension() == 0) {
      value = convert(value, p.getType());
    }
    p.SET(idx, value);
  }

  private static Object convert(Object value, PropertyType type) {
    // Numbers are narrowed or widened to the property type with the Number methods: 2.7 into
    // INTEGER gives 2, and 3L into DOUBLE gives 3.0. Other types and non-numbers pass through.
    if (value instanceof Number) {
      Number number = (Number) value;
      switch (type) {
        case INTEGER:
          return number.intValue();
        case LONG:
          return number.longValue();
        case FLOAT:
          return number.floatValue();
        case DOUBLE:
          return number.doubleValue();
        default:
          return value;
      }
    }
    return value;
  }

  private static Object normalize(Object key, IdType idType) {
    // STRING keys use toString, so 5 becomes "5". Numeric keys become long for LONG and int
    // otherwise, where 4294967297L wraps to 1; any other key is kept as it is.
    if (idType == IdType.STRING) {
      return key.toString();
    }
    if (key instanceof Number) {
      return idType == IdType.LONG ? (Object) ((Number) key).longValue() : (Object) ((Number) key).intValue();
    }
    return key;
  }

  private static int vertexId(VertexKeyMapping mapping, Object key) {
    int id = mapping.getVertexId(key);
    // The endpoint key is not in the result, so the edge cannot be built; the message names the
    // key.
    if (id == -1) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("NODE_KEY_NOT_FOUND", key));
    }
    return id;
  }
}
