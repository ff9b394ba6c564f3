package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import it.unimi.dsi.fastutil.ints.IntArrays;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * The topology of a graph in compressed sparse row form. Vertices have int ids, numbered table by
 * table; edges have long ids, sorted by source: the out-edges of v are {@code begin(v) ..
 * begin(v + 1) - 1} and {@code nodeIdx(e)} is the destination of e. The reverse arrays
 * ({@code rBegin}, {@code rNodeIdx}, {@code e_rev2idx}) are made by {@link #makeReverseEdges()}.
 * <p>
 * Build a graph with {@link Builder} (vertex tables with keys, edge tables as source/destination
 * index lists), or {@link #fromEdges} for one table with identity keys.
 */
public class GmGraph implements MemoryResource, Measurable {

  private final DataStructureFactory factory;
  private boolean directed;
  private boolean semiSorted;
  private int numVertices;
  private long numEdges;
  private long[] begin;
  private int[] nodeIdx;
  private volatile long[] rBegin;
  private int[] rNodeIdx;
  private long[] eRev2Idx;
  private List<GmVertexTable> vertexTables;
  private List<GmEdgeTable> edgeTables;
  /** Edge table and table index of each edge; null with a single edge table. */
  private int[] edgeTableOf;
  private long[] edgeIndexInTable;
  private KeyConverter vertexKeyConverter;
  private KeyConverter edgeKeyConverter;

  private GmGraph(DataStructureFactory factory) {
    this.factory = factory;
  }

  /**
   * Builds a graph with one vertex table "V" of numVertices identity-keyed vertices and one edge
   * table "E" with the edges src[i] -> dst[i]. Edges are sorted stably by source and then
   * destination, so an input already in that order keeps its edge ids.
   */
  public static GmGraph fromEdges(DataStructureFactory factory, boolean directed, int numVertices, int[] src,
      int[] dst) {
    Builder builder = new Builder(factory, directed);
    int v = builder.addVertexTable("V", VertexKeyMapping.identity(IdType.INTEGER, numVertices));
    builder.addEdgeTable("E", v, v, src, dst, null);
    return builder.build();
  }

  /**
   * Replaces the topology and tables of this graph by those of other, for in-place changes; other
   * shares its arrays with this graph afterwards and must not be used or closed.
   */
  public synchronized void copyFrom(GmGraph other) {
    directed = other.directed;
    semiSorted = other.semiSorted;
    numVertices = other.numVertices;
    numEdges = other.numEdges;
    begin = other.begin;
    nodeIdx = other.nodeIdx;
    rNodeIdx = other.rNodeIdx;
    eRev2Idx = other.eRev2Idx;
    rBegin = other.rBegin;
    vertexTables = other.vertexTables;
    edgeTables = other.edgeTables;
    edgeTables.forEach(t -> t.graph = this);
    edgeTableOf = other.edgeTableOf;
    edgeIndexInTable = other.edgeIndexInTable;
    vertexKeyConverter = null;
    edgeKeyConverter = null;
  }

  public DataStructureFactory getArrayFactory() {
    return factory;
  }

  public boolean isDirected() {
    return directed;
  }

  public void setDirected(boolean directed) {
    this.directed = directed;
  }

  /** Whether the out-edges of every vertex are sorted by destination. */
  public boolean isSemiSorted() {
    return semiSorted;
  }

  public int numVertices() {
    return numVertices;
  }

  public int numNodes() {
    return numVertices;
  }

  public long numEdges() {
    return numEdges;
  }

  // ---- forward topology

  public long begin(int v) {
    return begin[v];
  }

  /** Destination of edge e. */
  public int nodeIdx(long e) {
    return nodeIdx[(int) e];
  }

  /** Source of edge e. */
  public int nodeIdxSrc(long e) {
    // last vertex whose first edge is at or before e
    int lo = 0;
    int hi = numVertices - 1;
    while (lo < hi) {
      int mid = (lo + hi + 1) >>> 1;
      if (begin[mid] <= e) {
        lo = mid;
      } else {
        hi = mid - 1;
      }
    }
    return lo;
  }

  public int getEdgeSource(long e) {
    return nodeIdxSrc(e);
  }

  public int getEdgeDestination(long e) {
    return nodeIdx(e);
  }

  public long outDegree(int v) {
    return begin[v + 1] - begin[v];
  }

  // ---- reverse topology

  public boolean isReverseEdge() {
    return rBegin != null;
  }

  /** Makes the reverse arrays unless present: the in-edges of each vertex, sorted by source. */
  public void makeReverseEdges() {
    if (rBegin == null) {
      buildReverseEdges();
    }
  }

  private synchronized void buildReverseEdges() {
    if (rBegin != null) {
      return;
    }
    long[] rb = factory.allocateLongArray(numVertices + 1L);
    int[] rn = factory.allocateIntArray(numEdges);
    long[] r2i = factory.allocateLongArray(numEdges);
    for (long e = 0; e < numEdges; e++) {
      rb[nodeIdx[(int) e] + 1]++;
    }
    for (int v = 0; v < numVertices; v++) {
      rb[v + 1] += rb[v];
    }
    long[] next = Arrays.copyOf(rb, numVertices);
    for (int v = 0; v < numVertices; v++) {
      for (long e = begin[v]; e < begin[v + 1]; e++) {
        int r = (int) next[nodeIdx[(int) e]]++;
        rn[r] = v;
        r2i[r] = e;
      }
    }
    rNodeIdx = rn;
    eRev2Idx = r2i;
    rBegin = rb;
  }

  public long rBegin(int v) {
    return rBegin[v];
  }

  /** Source of the reverse edge r. */
  public int rNodeIdx(long r) {
    return rNodeIdx[(int) r];
  }

  /** Edge id of the reverse edge r. */
  public long e_rev2idx(long r) {
    return eRev2Idx[(int) r];
  }

  public long inDegree(int v) {
    makeReverseEdges();
    return rBegin[v + 1] - rBegin[v];
  }

  // ---- streams

  public IntStream getNeighborIdStream(int v, Direction direction) {
    switch (direction) {
      case OUTGOING:
        return LongStream.range(begin[v], begin[v + 1]).mapToInt(this::nodeIdx);
      case INCOMING:
        makeReverseEdges();
        return LongStream.range(rBegin[v], rBegin[v + 1]).mapToInt(this::rNodeIdx);
      default:
        return IntStream.concat(getNeighborIdStream(v, Direction.OUTGOING),
            getNeighborIdStream(v, Direction.INCOMING));
    }
  }

  public LongStream getEdgeIdStream(int v, Direction direction) {
    switch (direction) {
      case OUTGOING:
        return LongStream.range(begin[v], begin[v + 1]);
      case INCOMING:
        makeReverseEdges();
        return LongStream.range(rBegin[v], rBegin[v + 1]).map(this::e_rev2idx);
      default:
        return LongStream.concat(getEdgeIdStream(v, Direction.OUTGOING), getEdgeIdStream(v, Direction.INCOMING));
    }
  }

  public int randomNode() {
    return ThreadLocalRandom.current().nextInt(numVertices);
  }

  public long randomEdge() {
    return ThreadLocalRandom.current().nextLong(numEdges);
  }

  // ---- tables

  public List<GmVertexTable> getVertexTables() {
    return vertexTables;
  }

  public List<GmEdgeTable> getEdgeTables() {
    return edgeTables;
  }

  public boolean isMultiTable() {
    return vertexTables.size() > 1 || edgeTables.size() > 1;
  }

  public void throwIfMultiTable() {
    if (isMultiTable()) {
      throw new UnsupportedOperationException("UNSUPPORTED_OP_ON_MULTITABLE_GRAPH");
    }
  }

  /** Throws if graph is a multi-table graph; a null graph passes. */
  public static void throwIfMultiTable(GmGraph graph) {
    if (graph != null) {
      graph.throwIfMultiTable();
    }
  }

  public GmVertexTable getMainVertexTable() {
    throwIfMultiTable();
    return vertexTables.isEmpty() ? null : vertexTables.get(0);
  }

  public GmEdgeTable getMainEdgeTable() {
    throwIfMultiTable();
    return edgeTables.isEmpty() ? null : edgeTables.get(0);
  }

  /** The vertex table holding vertex v. */
  public GmVertexTable getVertexTable(int v) {
    for (GmVertexTable table : vertexTables) {
      if (table.containsId(v)) {
        return table;
      }
    }
    throw new IndexOutOfBoundsException("no vertex " + v);
  }

  /** The edge table holding edge e. */
  public GmEdgeTable getEdgeTable(long e) {
    return edgeTables.get(edgeTableOf == null ? 0 : edgeTableOf[(int) e]);
  }

  /** Index of edge e in its table, by which the table's edge properties are indexed. */
  public long getEdgeIndexInTable(long e) {
    return edgeIndexInTable == null ? e : edgeIndexInTable[(int) e];
  }

  // ---- keys

  /** Key type of the vertices, or null if the vertex tables disagree. */
  public IdType getVertexKeyType() {
    IdType type = null;
    for (GmVertexTable table : vertexTables) {
      if (type != null && type != table.getEntityKeyType()) {
        return null;
      }
      type = table.getEntityKeyType();
    }
    return type;
  }

  public IdType getEdgeKeyType() {
    return IdType.LONG;
  }

  public boolean isIdentityVertexKeyMapping() {
    return vertexTables.stream().allMatch(GmVertexTable::isIdentityKeyMapping);
  }

  public boolean isIdentityEdgeKeyMapping() {
    return edgeTables.stream().allMatch(GmEdgeTable::isIdentityKeyMapping);
  }

  /** Gives every edge table with identity keys explicit keys equal to its edge indices. */
  public void createBasicEdgeKeyMapping() {
    edgeTables.forEach(GmEdgeTable::createBasicEdgeKeyMapping);
  }

  /** Key mapping of the single vertex table. */
  public VertexKeyMapping getVertexKeyMapping() {
    return getMainVertexTable().getKeyMapping();
  }

  /** Id of the vertex with the given key, or -1; with several tables the first match counts. */
  public int vertexKeyToId(Object key) {
    for (GmVertexTable table : vertexTables) {
      int id = table.keyToId(key);
      if (id != -1) {
        return id;
      }
    }
    return -1;
  }

  public Object vertexIdToKey(int v) {
    return getVertexTable(v).idToKey(v);
  }

  /** Id of the edge with the given key, or -1; with several tables the first match counts. */
  public long edgeKeyToId(Object key) {
    if (!(key instanceof Number)) {
      return -1;
    }
    long k = ((Number) key).longValue();
    for (GmEdgeTable table : edgeTables) {
      long idx = table.keyToIndex(k);
      if (idx != -1) {
        return table.getEdgeId(idx);
      }
    }
    return -1;
  }

  public long edgeId2LongKey(long e) {
    return getEdgeTable(e).indexToKey(getEdgeIndexInTable(e));
  }

  public KeyConverter getVertexKeyConverter() {
    if (vertexKeyConverter == null) {
      vertexKeyConverter = new KeyConverter() {
        @Override
        public Number key2id(Object key) {
          return vertexKeyToId(key);
        }

        @Override
        public Object id2key(long id) {
          return id < 0 ? null : vertexIdToKey((int) id);
        }
      };
    }
    return vertexKeyConverter;
  }

  public KeyConverter getEdgeKeyConverter() {
    if (edgeKeyConverter == null) {
      edgeKeyConverter = new KeyConverter() {
        @Override
        public Number key2id(Object key) {
          return edgeKeyToId(key);
        }

        @Override
        public Object id2key(long id) {
          return id < 0 ? null : edgeId2LongKey(id);
        }
      };
    }
    return edgeKeyConverter;
  }

  // ---- memory

  public long getTopologySizeInBytes() {
    long size = (numVertices + 1L) * 8 + numEdges * 4;
    if (rBegin != null) {
      size += (numVertices + 1L) * 8 + numEdges * 12;
    }
    if (edgeTableOf != null) {
      size += numEdges * 12;
    }
    return size;
  }

  public long getKeyMappingSizeInBytes() {
    long size = 0;
    for (GmVertexTable table : vertexTables) {
      size += table.getSizeInBytes();
    }
    for (GmEdgeTable table : edgeTables) {
      size += table.getSizeInBytes();
    }
    return size;
  }

  @Override
  public long getSizeInBytes() {
    return getTopologySizeInBytes() + getKeyMappingSizeInBytes();
  }

  @Override
  public synchronized void close() {
    if (begin != null) {
      factory.free(getTopologySizeInBytes());
      begin = null;
      nodeIdx = null;
      rBegin = null;
      rNodeIdx = null;
      eRev2Idx = null;
    }
  }

  /**
   * Builds a graph from vertex tables and edge tables. Vertex ids follow the order of the tables
   * and of the vertices in them. Edges are given per table as source and destination indices in
   * their vertex tables; the graph sorts them by source (and destination if semi-sorted), and
   * {@link #getEdgeIndices(int)} tells where each input edge went.
   */
  public static final class Builder {

    private final DataStructureFactory factory;
    private final boolean directed;
    private boolean semiSort = true;
    private final List<GmVertexTable> vertexTables = new ArrayList<>();
    private final List<String> edgeNames = new ArrayList<>();
    private final List<int[]> edgeEnds = new ArrayList<>();
    private final List<int[]> srcs = new ArrayList<>();
    private final List<int[]> dsts = new ArrayList<>();
    private final List<long[]> edgeKeys = new ArrayList<>();
    private final List<long[]> edgeIndices = new ArrayList<>();
    private int numVertices;

    public Builder(DataStructureFactory factory, boolean directed) {
      this.factory = factory;
      this.directed = directed;
    }

    /** Whether the out-edges of each vertex get sorted by destination (default true). */
    public Builder semiSort(boolean semiSort) {
      this.semiSort = semiSort;
      return this;
    }

    /** Adds a vertex table and returns its index. */
    public int addVertexTable(String name, VertexKeyMapping keys) {
      vertexTables.add(new GmVertexTable(name, numVertices, keys));
      numVertices = Math.addExact(numVertices, keys.size());
      return vertexTables.size() - 1;
    }

    /**
     * Adds an edge table with edges src[i] -> dst[i] (indices in the source and destination
     * vertex tables) and returns its index. keys are the edge keys, null for the identity.
     */
    public int addEdgeTable(String name, int sourceTable, int destinationTable, int[] src, int[] dst, long[] keys) {
      if (src.length != dst.length || (keys != null && keys.length != src.length)) {
        throw new IllegalArgumentException("edge arrays of different lengths");
      }
      edgeNames.add(name);
      edgeEnds.add(new int[] {sourceTable, destinationTable});
      srcs.add(src);
      dsts.add(dst);
      edgeKeys.add(keys);
      return edgeNames.size() - 1;
    }

    /** After build: the index in its table of each input edge of the table (its edge id with one table). */
    public long[] getEdgeIndices(int edgeTable) {
      return edgeIndices.get(edgeTable);
    }

    public GmGraph build() {
      int numTables = edgeNames.size();
      int[] offset = new int[numTables + 1];
      for (int t = 0; t < numTables; t++) {
        offset[t + 1] = Math.addExact(offset[t], srcs.get(t).length);
      }
      int m = offset[numTables];
      // global source and destination of every input edge, input edges numbered table by table
      int[] gsrc = new int[m];
      int[] gdst = new int[m];
      for (int t = 0; t < numTables; t++) {
        int s0 = vertexTables.get(edgeEnds.get(t)[0]).getStartId();
        int d0 = vertexTables.get(edgeEnds.get(t)[1]).getStartId();
        int[] s = srcs.get(t);
        int[] d = dsts.get(t);
        for (int i = 0; i < s.length; i++) {
          gsrc[offset[t] + i] = s0 + s[i];
          gdst[offset[t] + i] = d0 + d[i];
        }
      }
      GmGraph g = new GmGraph(factory);
      g.directed = directed;
      g.semiSorted = semiSort;
      g.numVertices = numVertices;
      g.numEdges = m;
      g.begin = factory.allocateLongArray(numVertices + 1L);
      g.nodeIdx = factory.allocateIntArray(m);
      // counting sort by source keeps the input order among edges of the same source
      for (int i = 0; i < m; i++) {
        g.begin[gsrc[i] + 1]++;
      }
      for (int v = 0; v < numVertices; v++) {
        g.begin[v + 1] += g.begin[v];
      }
      int[] perm = new int[m];
      long[] next = Arrays.copyOf(g.begin, numVertices);
      for (int i = 0; i < m; i++) {
        perm[(int) next[gsrc[i]]++] = i;
      }
      if (semiSort) {
        for (int v = 0; v < numVertices; v++) {
          IntArrays.quickSort(perm, (int) g.begin[v], (int) g.begin[v + 1],
              (a, b) -> gdst[a] != gdst[b] ? Integer.compare(gdst[a], gdst[b]) : Integer.compare(a, b));
        }
      }
      for (int e = 0; e < m; e++) {
        g.nodeIdx[e] = gdst[perm[e]];
      }
      // place edges in their tables: table index = rank among the table's edges by edge id
      long[][] tableEdgeIds = new long[numTables][];
      long[][] tableKeys = new long[numTables][];
      int[] count = new int[numTables];
      edgeIndices.clear();
      for (int t = 0; t < numTables; t++) {
        tableEdgeIds[t] = new long[offset[t + 1] - offset[t]];
        tableKeys[t] = edgeKeys.get(t) == null ? null : new long[tableEdgeIds[t].length];
        edgeIndices.add(new long[tableEdgeIds[t].length]);
      }
      if (numTables > 1) {
        g.edgeTableOf = factory.allocateIntArray(m);
        g.edgeIndexInTable = factory.allocateLongArray(m);
      }
      for (int e = 0; e < m; e++) {
        int p = perm[e];
        int t = tableOf(offset, p);
        int idx = count[t]++;
        int input = p - offset[t];
        tableEdgeIds[t][idx] = e;
        edgeIndices.get(t)[input] = idx;
        if (tableKeys[t] != null) {
          tableKeys[t][idx] = edgeKeys.get(t)[input];
        }
        if (g.edgeTableOf != null) {
          g.edgeTableOf[e] = t;
          g.edgeIndexInTable[e] = idx;
        }
      }
      List<GmEdgeTable> edgeTables = new ArrayList<>();
      for (int t = 0; t < numTables; t++) {
        edgeTables.add(new GmEdgeTable(edgeNames.get(t), vertexTables.get(edgeEnds.get(t)[0]),
            vertexTables.get(edgeEnds.get(t)[1]), tableEdgeIds[t].length, numTables > 1 ? tableEdgeIds[t] : null,
            tableKeys[t]));
      }
      g.vertexTables = Collections.unmodifiableList(new ArrayList<>(vertexTables));
      g.edgeTables = Collections.unmodifiableList(edgeTables);
      edgeTables.forEach(t -> t.graph = g);
      return g;
    }

    private static int tableOf(int[] offset, int p) {
      int t = 0;
      while (offset[t + 1] <= p) {
        t++;
      }
      return t;
    }
  }
}
