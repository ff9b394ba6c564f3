package oracle.pgx.engine.instance;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.collection.EdgeIterator;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmNodeProperty;

/**
 * Immutable snapshot of a path, with keys already converted. Every accessor first checks that the
 * session is still valid.
 */
public final class PathProxyImpl extends AbstractProxy implements PathProxy {

  private final boolean exists;
  private final List<Object> nodes;
  private final List<Object> edges;
  private final List<Double> edgeCosts;
  private final double cost;
  private final int pathLength;


  /**
   * A path that does not exist has infinite cost and a length of Integer.MAX_VALUE, so it compares
   * as longer than any real path.
   */
  public static PathProxyImpl emptyPath(Session session) {
    return new PathProxyImpl(session,
        false,
        Collections.emptyList(),
        Collections.emptyList(),
        Collections.emptyList(),
        Double.POSITIVE_INFINITY,
        Integer.MAX_VALUE);
  }

  /**
   * Creates a proxy path object pointing to a path reconstructed by following the parents arrays.
   *
   * @param session session
   * @param src source node
   * @param dst destination node
   * @param cost edge cost property, or null if hop distance is used
   * @param parent parent node property
   * @param parentEdge parent edge property
   * @param nodeKeyConv node key converter
   * @param edgeKeyConv edge key converter
   * @return a proxy for accessing the path
   */
  public static PathProxyImpl compute(Session session, Object src, Object dst,
      GmDoubleProperty cost,
      GmNodeProperty parent, GmEdgeProperty parentEdge,
      KeyConverter nodeKeyConv, KeyConverter edgeKeyConv) {
    int hops = 0;
    double totalCost = 0;

    LinkedList<Object> nodes = new LinkedList<>();
    LinkedList<Object> edges = new LinkedList<>();
    LinkedList<Double> edgeCosts = new LinkedList<>();


    int srcId = nodeKeyConv.key2IntId(src);
    int dstId = nodeKeyConv.key2IntId(dst);

    if (srcId == -1) {
      throw new IllegalArgumentException("node " + src + " does not exist");
    } else if (dstId == -1) {
      throw new IllegalArgumentException("node " + dst + " does not exist");
    }

    int nId = dstId;
    // A parent value of -1 at the destination means it was never reached, unless the destination
    // is the source itself. The walk also relies on the source being an ancestor, or it will not
    // end.
    boolean exists = dstId == srcId || parent.get(dstId) != -1;
    if (exists) {
      // walk back from the destination, so every element is prepended to keep source-to-destination order
      while (nId != srcId) {
        nodes.addFirst(nodeKeyConv.id2key(nId));
        long eId = parentEdge.get(nId);
        long eKey = edgeKeyConv.id2LongKey(eId);
        edges.addFirst(eKey);

        double edgeCost;
        // Without a cost property every edge counts as 1.0, and the total is replaced by the hop
        // count after the loop.
        if (cost != null) {
          edgeCost = cost.get(eId);
          totalCost += edgeCost;
        } else {
          edgeCost = 1.0;
        }
        edgeCosts.addFirst(edgeCost);
        nId = parent.get(nId);

        hops++;
      }
      // The source is added last because the loop stops on reaching it. For src == dst, the path
      // is just [src] with 0 hops.
      nodes.addFirst(src);
    }

    if (cost == null) {
      totalCost = hops;
    }

    return new PathProxyImpl(session, exists, nodes, edges, edgeCosts, totalCost, hops);
  }

  /**
   * Creates a proxy path object pointing to a path in a graph.
   *
   * @param session session
   * @param vertexSeq vertex sequence of the path
   * @param edgeSeq edge sequence of the path
   * @param nodeKeyConv node key converter
   * @param edgeKeyConv edge key converter
   * @return a proxy for accessing the path
   */
  public static PathProxyImpl compute(Session session, VertexSequence vertexSeq, EdgeSequence edgeSeq, KeyConverter nodeKeyConv, KeyConverter edgeKeyConv) {
    LinkedList<Object> nodes = new LinkedList<>();
    LinkedList<Object> edges = new LinkedList<>();
    LinkedList<Double> edgeCosts = new LinkedList<>();

    // The cost equals the hop count, and edgeCosts is left empty. toIntExact throws if the size
    // does not fit in an int.
    final int hops = Math.toIntExact(edgeSeq.size());
    final double totalCost = hops;

    // An empty vertex sequence is treated as a missing path, and its edges are not read.
    boolean exists = vertexSeq.size() > 0;
    if (exists) {
      VertexIterator nodeIter = vertexSeq.iterator();
      EdgeIterator edgeIter = edgeSeq.iterator();
      while (nodeIter.hasNext()) {
        nodes.add(nodeKeyConv.id2key(nodeIter.next()));
      }
      while (edgeIter.hasNext()) {
        edges.add(edgeKeyConv.id2LongKey(edgeIter.next()));
      }
    }
    return new PathProxyImpl(session, exists, nodes, edges, edgeCosts, totalCost, hops);
  }

  private PathProxyImpl(Session session,
      boolean exists,
      List<Object> nodes,
      List<Object> edges,
      List<Double> edgeCosts,
      double cost, int pathLength) {

    super(session);
    // An existing path has exactly one more node than edges. For example, 3 nodes need 2 edges.
    assert !exists || nodes.size() - 1 == edges.size();

    this.exists = exists;
    this.nodes = nodes;
    this.edges = edges;
    this.edgeCosts = edgeCosts;
    this.cost = cost;
    this.pathLength = pathLength;
  }

  @Override
  public boolean exists() {
    validateSession();
    return exists;
  }

  @Override
  public List<Object> getNodes() {
    validateSession();
    return nodes;
  }

  @Override
  public List<Object> getEdges() {
    validateSession();
    return edges;
  }

  @Override
  public List<Double> getEdgeCosts() {
    validateSession();
    return edgeCosts;
  }

  @Override
  public double getCost() {
    validateSession();
    return cost;
  }

  @Override
  public int getPathLength() {
    validateSession();
    return pathLength;
  }
}
