package oracle.pgx.runtime.mutation;

import java.util.Arrays;
import java.util.Map;
import java.util.function.LongUnaryOperator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import oracle.pgx.common.mutations.MutationStrategy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * Shared work of the mutations: builds the graph made of chosen vertices and edges of a
 * single-table source graph, with the keys, properties and labels of the elements they come from.
 */
public final class MutationSupport {

  private MutationSupport() {
  }

  /**
   * The edges of a result (new vertex ids), each with the source edge it comes from. Self edges
   * and repeated edges between the same vertices (either way round if undirected) are dropped
   * unless kept; of repeated edges the first added stays.
   */
  static final class Edges {
    final IntArrayList src = new IntArrayList();
    final IntArrayList dst = new IntArrayList();
    final LongArrayList from = new LongArrayList();
    private final boolean keepSelfEdges;
    private final boolean directed;
    private final LongOpenHashSet seen;

    Edges() {
      this(true, true, true);
    }

    Edges(boolean keepSelfEdges, boolean keepMultiEdges, boolean directed) {
      this.keepSelfEdges = keepSelfEdges;
      this.directed = directed;
      this.seen = keepMultiEdges ? null : new LongOpenHashSet();
    }

    void add(int s, int d, long sourceEdge) {
      if (!keepSelfEdges && s == d) {
        return;
      }
      if (seen != null) {
        int a = directed ? s : Math.min(s, d);
        int b = directed ? d : Math.max(s, d);
        if (!seen.add(((long) a << 32) | (b & 0xffffffffL))) {
          return;
        }
      }
      src.add(s);
      dst.add(d);
      from.add(sourceEdge);
    }
  }

  /** Adds a source edge, from src to dst, to the result edges as the mutation maps it. */
  interface EdgeMapping {
    void add(Edges edges, int src, int dst, long sourceEdge);
  }

  /**
   * Builds the graph of all vertices and the mapped edges; self and multiple edges are kept as the
   * strategy says, and the graph is changed in place if the strategy says so.
   */
  static MutationResult mapEdges(DataStructureFactory factory, GmGraph graph, MutationStrategy strategy,
      boolean directed, EdgeMapping mapping, PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    Edges edges = new Edges(strategy.isKeepSelfEdges(), strategy.isKeepMultiEdges(), directed);
    for (int v = 0; v < graph.numVertices(); v++) {
      for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
        mapping.add(edges, v, graph.nodeIdx(e), e);
      }
    }
    return build(factory, graph, directed, null, edges, true, strategy.isInPlace(), vertexProps, edgeProps,
        vertexLabels, edgeLabel);
  }

  /**
   * Builds the graph of the vertices newToOld (source vertex of each new vertex; null keeps all in
   * order) and the given edges. Vertex keys are kept or, if not, become the new ids. In place, the
   * source graph takes the new topology and its properties take the new values where the size
   * allows (others are closed and replaced).
   */
  static MutationResult build(DataStructureFactory factory, GmGraph graph, boolean directed, int[] newToOld,
      Edges edges, boolean keepVertexKeys, boolean inPlace, PropertyMap vertexProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    GmVertexTable vertexTable = graph.getMainVertexTable();
    GmEdgeTable edgeTable = graph.getMainEdgeTable();
    int n = newToOld == null ? graph.numVertices() : newToOld.length;
    int m = edges.src.size();
    int[] oldToNew = null;
    if (newToOld != null) {
      oldToNew = new int[graph.numVertices()];
      Arrays.fill(oldToNew, -1);
      for (int v = 0; v < n; v++) {
        oldToNew[newToOld[v]] = v;
      }
    }

    IdType keyType = vertexTable.getEntityKeyType();
    VertexKeyMapping keys;
    if (!keepVertexKeys) {
      keys = VertexKeyMapping.identity(keyType == IdType.LONG ? IdType.LONG : IdType.INTEGER, n);
    } else if (newToOld == null && vertexTable.isIdentityKeyMapping()) {
      keys = VertexKeyMapping.identity(keyType, n);
    } else {
      Object[] k = new Object[n];
      for (int v = 0; v < n; v++) {
        k[v] = vertexTable.idToKey(newToOld == null ? v : newToOld[v]);
      }
      keys = VertexKeyMapping.of(keyType, k);
    }
    long[] edgeKeys = new long[m];
    for (int i = 0; i < m; i++) {
      edgeKeys[i] = edgeTable.indexToKey(edges.from.getLong(i));
    }

    GmGraph.Builder builder = new GmGraph.Builder(factory, directed);
    builder.addVertexTable(vertexTable.getName(), keys);
    builder.addEdgeTable(edgeTable.getName(), 0, 0, edges.src.toIntArray(), edges.dst.toIntArray(), edgeKeys);
    GmGraph result = builder.build();
    long[] newEdge = builder.getEdgeIndices(0);
    if (edgeTable.isIdentityKeyMapping()) {
      dropKeysIfIdentity(result.getMainEdgeTable());
    }
    long[] oldToNewEdge = new long[Math.toIntExact(graph.numEdges())];
    Arrays.fill(oldToNewEdge, -1);
    for (int i = 0; i < m; i++) {
      oldToNewEdge[(int) edges.from.getLong(i)] = newEdge[i];
    }

    LongUnaryOperator vertexFrom = newToOld == null ? v -> v : v -> newToOld[(int) v];
    LongUnaryOperator edgeFrom = i -> edges.from.getLong((int) i);
    LongUnaryOperator edgeTo = i -> newEdge[(int) i];
    PropertyMap newVertexProps = new PropertyMap(vertexProps.size());
    for (Map.Entry<String, GmProperty<?>> e : vertexProps.entrySet()) {
      newVertexProps.put(e.getKey(),
          copy(factory, result, e.getValue(), n, n, vertexFrom, v -> v, oldToNew, oldToNewEdge));
    }
    PropertyMap newEdgeProps = new PropertyMap(edgeProps.size());
    for (Map.Entry<String, GmProperty<?>> e : edgeProps.entrySet()) {
      newEdgeProps.put(e.getKey(), copy(factory, result, e.getValue(), m, m, edgeFrom, edgeTo, oldToNew, oldToNewEdge));
    }
    GmSetProperty<String> newVertexLabels =
        vertexLabels == null ? null : copy(factory, result, vertexLabels, n, n, vertexFrom, v -> v, null, null);
    GmStringProperty newEdgeLabel =
        edgeLabel == null ? null : copy(factory, result, edgeLabel, m, m, edgeFrom, edgeTo, null, null);

    if (inPlace) {
      graph.copyFrom(result);
      result = graph;
      newVertexProps.replaceAll((name, p) -> writeBack(vertexProps.get(name), p));
      newEdgeProps.replaceAll((name, p) -> writeBack(edgeProps.get(name), p));
      newVertexLabels = vertexLabels == null ? null : writeBack(vertexLabels, newVertexLabels);
      newEdgeLabel = edgeLabel == null ? null : writeBack(edgeLabel, newEdgeLabel);
    }
    return new MutationResult(result, newVertexProps, newEdgeProps, newVertexLabels, newEdgeLabel);
  }

  /** A new property of the same type and dimension as prop with size values, all at the initial value. */
  @SuppressWarnings("unchecked")
  public static <P extends GmProperty<?>> P allocateLike(DataStructureFactory factory, GmGraph graph, P prop,
      long size) {
    GmProperty<?> p = prop.getDimension() > 0
        ? JavaPropertyFactory.allocateVectorPropertyForSize(factory, prop.getType(), size, prop.getDimension())
        : JavaPropertyFactory.allocatePropertyForSize(factory, graph, prop.getType(), size);
    return (P) p;
  }

  /**
   * A property like prop of size values, with value from(j) of prop at index to(j) for j below
   * count; vertex and edge values are then mapped to new ids (when the maps are given).
   */
  static <P extends GmProperty<?>> P copy(DataStructureFactory factory, GmGraph graph, P prop, long size,
      long count, LongUnaryOperator from, LongUnaryOperator to, int[] oldToNewVertex, long[] oldToNewEdge) {
    P p = allocateLike(factory, graph, prop, size);
    for (long j = 0; j < count; j++) {
      prop.copy(from.applyAsLong(j), p, to.applyAsLong(j), 1);
    }
    remapIds(p, oldToNewVertex, oldToNewEdge);
    return p;
  }

  /** Maps the vertex or edge ids held by a vertex or edge property to new ids (-1 if gone). */
  public static void remapIds(GmProperty<?> p, int[] oldToNewVertex, long[] oldToNewEdge) {
    if (p instanceof GmNodeProperty && oldToNewVertex != null) {
      GmNodeProperty<?> np = (GmNodeProperty<?>) p;
      for (long i = 0; i < np.size(); i++) {
        int v = np.get(i);
        np.set(i, v < 0 ? -1 : oldToNewVertex[v]);
      }
    } else if (p instanceof GmEdgeProperty && oldToNewEdge != null) {
      GmEdgeProperty<?> ep = (GmEdgeProperty<?>) p;
      for (long i = 0; i < ep.size(); i++) {
        long e = ep.get(i);
        ep.set(i, e < 0 ? -1 : oldToNewEdge[(int) e]);
      }
    }
  }

  /** For in-place results: the old property with the new values if it can hold them, else the new one. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <P extends GmProperty<?>> P writeBack(P old, P fresh) {
    if (old.size() == fresh.size() && !old.getType().isNodeOrEdge()) {
      fresh.copy(0, (GmProperty) old, 0, old.size());
      fresh.close();
      return old;
    }
    old.close();
    return fresh;
  }

  /** Gives an edge table whose keys are its indices the identity mapping. */
  static void dropKeysIfIdentity(GmEdgeTable table) {
    for (long i = 0; i < table.numEdges(); i++) {
      if (table.indexToKey(i) != i) {
        return;
      }
    }
    table.dropEdgeKeyMapping();
  }
}
