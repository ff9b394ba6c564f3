package oracle.pgx.engine.instance;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import oracle.pgx.api.internal.EdgeChanges;
import oracle.pgx.api.internal.VertexChanges;
import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.util.ChangeTrackingMap.ChangeSetEntry;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.IdGenerationStrategy;
import oracle.pgx.config.OnAddExistingElement;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool.ForEachLong;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.elementkeygenerator.AutoIncrementEdgeKeyGeneratorIdentityMapping;
import oracle.pgx.runtime.elementkeygenerator.AutoIncrementEdgeKeyGeneratorNonIdentityMapping;
import oracle.pgx.runtime.elementkeygenerator.AutoIncrementVertexKeyGeneratorIdentityMapping;
import oracle.pgx.runtime.elementkeygenerator.AutoIncrementVertexKeyGeneratorNonIdentityMapping;
import oracle.pgx.runtime.elementkeygenerator.EdgeKeyGenerator;
import oracle.pgx.runtime.elementkeygenerator.VertexKeyGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ChangesConverter {

  /**
   * Set only when vertex ids are AUTO_GENERATED and a graph is present; addVertex draws new keys
   * from it under exactly those conditions.
   */
  private VertexKeyGenerator vertexKeyGenerator;
  private EdgeKeyGenerator edgeKeyGenerator;
  /**
   * Maps the client id of each added vertex to its generated key, e.g. "a" -> 17, so an edge
   * change naming "a" as an endpoint is rewritten to 17 in adjustEdgeSrcAndDst.
   */
  private HashMap<Object, Object> adjustedVerticesMapping = new HashMap<>();
  private static final Logger LOG = LoggerFactory.getLogger(ChangesConverter.class);
  /**
   * Sentinel stored in both endpoint fields of a context when an added edge already exists with
   * the same endpoints; it is compared by identity, so it cannot clash with a real vertex key.
   */
  private static final Object IGNORE_EDGE_MARKER = new Object();

  /**
   * Scratch state per edge key: the change entry plus the endpoints found in the graph. srcKey and
   * dstKey stay null when the key is not in the graph, hold the graph's endpoints for removals and
   * modifications, and hold IGNORE_EDGE_MARKER for additions of an existing identical edge.
   */
  private static class EdgeChangeContext {
    private final ChangeSetEntry<Long, EdgeChanges> edgeChangeEntry;
    private Object srcKey;
    private Object dstKey;

    public EdgeChangeContext(ChangeSetEntry<Long, EdgeChanges> edgeChangeEntry) {
      this.edgeChangeEntry = edgeChangeEntry;
    }

    public ChangeType getChangeType() {
      return edgeChangeEntry.getChangeType();
    }

    /**
     * Reads the endpoint from the client change and throws NullPointerException if the entry has
     * no value; it is only called for ADD entries.
     */
    public Object getChangeSrcKey() {
      return Objects.requireNonNull(edgeChangeEntry.getValue()).getSrcId();
    }

    public Object getChangeDstKey() {
      return Objects.requireNonNull(edgeChangeEntry.getValue()).getDstId();
    }
  }

  /**
   * Vertex changes must be converted before edge changes, because vertex additions fill
   * adjustedVerticesMapping, which the online edge path reads to remap endpoints. Returns the same
   * changeSet it was given, now extended.
   */
  public <VID> ChangeSet addChanges(
      ChangeSet changeSet,
      GmGraph graph,
      List<ChangeSetEntry<VID, VertexChanges>> vertexChanges,
      List<ChangeSetEntry<Long, EdgeChanges>> edgeChanges,
      OnAddExistingElement addExistingVertexPolicy,
      OnAddExistingElement addExistingEdgePolicy,
      IdGenerationStrategy vertexIdGenerationStrategy,
      IdGenerationStrategy edgeIdGenerationStrategy
  ) {
    convertAndAddVertexChanges(changeSet, graph, vertexChanges, addExistingVertexPolicy,
        vertexIdGenerationStrategy);
    // A null graph selects the offline edge path, which takes no edge policy or id strategy and
    // does no endpoint remapping.
    if (graph == null) {
      convertAndAddEdgeChanges(changeSet, edgeChanges);
    } else {
      convertAndAddEdgeChanges(changeSet, graph, edgeChanges, addExistingEdgePolicy,
          edgeIdGenerationStrategy);
    }
    return changeSet;
  }

  /**
   * Converts added edges into the change set representation.
   * <p>
   * Generated keys are not supported in offline modus.
   * <p>
   *
   * @param changeSet   the set of changes to which the changes will be added
   * @param edgeChanges the edge changes
   */
  private void convertAndAddEdgeChanges(ChangeSet changeSet,
      List<ChangeSetEntry<Long, EdgeChanges>> edgeChanges) {
    // Offline, only additions carrying complete data are expected, as the assertions state;
    // endpoints and the edge key come straight from the change.
    for (ChangeSetEntry<Long, EdgeChanges> edgeChange : edgeChanges) {
      assert edgeChange.getChangeType() == ChangeType.ADD;
      final EdgeChanges edge = edgeChange.getValue();
      assert edge != null;
      assert edge.isComplete();
      addEdge(changeSet, edge, edge.getSrcId(), edge.getDstId(), edge.getId());
    }
  }

  /**
   * Leaves edgeKeyGenerator untouched unless ids are AUTO_GENERATED; the identity or non-identity
   * generator is chosen by how the graph maps edge keys.
   */
  private void createEdgeKeyGenerator(
      GmGraph graph, IdGenerationStrategy edgeIdGenerationStrategy
  ) {
    if (edgeIdGenerationStrategy == IdGenerationStrategy.AUTO_GENERATED) {
      if (graph.isIdentityEdgeKeyMapping()) {
        edgeKeyGenerator = new AutoIncrementEdgeKeyGeneratorIdentityMapping(graph);
      } else {
        edgeKeyGenerator = new AutoIncrementEdgeKeyGeneratorNonIdentityMapping(graph);
      }
    }
  }

  /**
   * Converts edge changes into the change set representation.
   * <p>
   * Note: This method iterates over the edges of the entire graph to find the edges touched by
   * edgeChanges. Added edges that already exist in the graph with the same endpoints are treated
   * as modifications.
   * <p>
   *
   * @param changeSet                the set of changes to which the changes will be added
   * @param graph                    the base graph on which the changes will be applied
   * @param edgeChanges              the edge changes
   * @param addExistingEdgePolicy    the policy which is applied to add edges with an existing key
   * @param edgeIdGenerationStrategy how to generate edge ids
   */
  private void convertAndAddEdgeChanges(ChangeSet changeSet, GmGraph graph,
      List<ChangeSetEntry<Long, EdgeChanges>> edgeChanges,
      OnAddExistingElement addExistingEdgePolicy,
      IdGenerationStrategy edgeIdGenerationStrategy) {
    // The passes must run in this order: keys are assigned while the map is built, the generator
    // is closed once no more keys are drawn, the graph scan needs every final key in the map, and
    // emission needs the contexts the scan filled.
    createEdgeKeyGenerator(graph, edgeIdGenerationStrategy);
    Long2ObjectMap<EdgeChangeContext> edgeActions = createEdgeContextMap(
        edgeChanges, edgeIdGenerationStrategy
    );
    // Closed only under the strategy that created it here; under other strategies the field may
    // still be null.
    if (edgeIdGenerationStrategy == IdGenerationStrategy.AUTO_GENERATED) {
      edgeKeyGenerator.close();
    }
    collectEdgeInformation(graph, edgeActions, addExistingEdgePolicy);
    // Emission walks the original list, not the map, so changes are written in client order.
    addEdgeChangesToChangeSet(changeSet, edgeChanges, edgeActions);
  }

  private void addEdgeChangesToChangeSet(
      ChangeSet changeSet,
      List<ChangeSetEntry<Long, EdgeChanges>> edgeChanges,
      Long2ObjectMap<EdgeChangeContext> edgeActions
  ) {
    for (ChangeSetEntry<Long, EdgeChanges> edgeChangeEntry : edgeChanges) {
      EdgeChanges edgeChange = edgeChangeEntry.getValue();
      long edgeKey = edgeChangeEntry.getKey();
      // Every entry has a context because the map was built from this same list, keyed by the
      // possibly regenerated key that getKey() now returns.
      EdgeChangeContext action = edgeActions.get(edgeKey);
      Object srcKey = action.srcKey;
      Object dstKey = action.dstKey;

      if (edgeChangeEntry.getChangeType() == ChangeType.ADD) {
        // The marker means the edge already exists with the same endpoints, so the addition
        // becomes a property and label update on the existing edge.
        if (srcKey == IGNORE_EDGE_MARKER) {
          assert dstKey == IGNORE_EDGE_MARKER : action.dstKey;
          updateEdge(changeSet, edgeChange, edgeChange.getSrcId(), edgeChange.getDstId(), edgeKey);
          continue;
        }
        // A new edge takes its endpoints from the change itself, already remapped to any generated
        // vertex keys.
        srcKey = edgeChange.getSrcId();
        dstKey = edgeChange.getDstId();
      }

      // For REMOVE and MODIFY, null means the scan found no graph edge with this key; e.g.
      // removing key 42 from a graph without an edge 42 fails here. An addition with a missing
      // endpoint fails the same way.
      if (srcKey == null || dstKey == null) {
        throw new IllegalArgumentException(ErrorMessages.getMessage(
            "EDGE_KEY_NOT_FOUND",
            new Object[]{edgeKey}
        ));
      } else {

        switch (edgeChangeEntry.getChangeType()) {
          case ADD:
            addEdge(changeSet, edgeChange, srcKey, dstKey, edgeKey);
            break;
          case REMOVE:
            removeEdge(changeSet, srcKey, dstKey, edgeKey);
            break;
          case MODIFY:
            updateEdge(changeSet, edgeChange, srcKey, dstKey, edgeKey);
            break;
          default:
            throw new IllegalArgumentException(edgeChangeEntry.getChangeType().toString());
        }
      }
    }
  }

  /**
   * Scans every edge of the graph, so cost grows with graph size rather than with the number of
   * changes. Threads only read the map's structure and write fields of the contexts they meet. An
   * ADD whose key exists goes through the policy first, so ERROR rejects it even when the
   * endpoints match.
   */
  private void collectEdgeInformation(GmGraph graph,
      Long2ObjectMap<EdgeChangeContext> edgeActions, OnAddExistingElement addExistingEdgePolicy) {
    Parallel.foreach(new ForEachLong(graph.numEdges()) {
      public void doSegment(long from, long to) throws InterruptedException {
        for (long e = from; e < to; e++) {
          final long edgeKey = graph.edgeId2LongKey(e);
          if (edgeActions.containsKey(edgeKey)) {
            EdgeChangeContext edgeChangeContext = edgeActions.get(edgeKey);

            // nodeIdxSrc and nodeIdx give the internal source and destination of edge e; they are
            // converted back to vertex keys for comparison with the change.
            final Object srcKey = graph.vertexIdToKey(graph.nodeIdxSrc(e));
            final Object dstKey = graph.vertexIdToKey(graph.nodeIdx(e));

            if (edgeChangeContext.getChangeType() == ChangeType.ADD) {

              handleAddExistingEdge(edgeKey, addExistingEdgePolicy);

              if (!Objects.equals(edgeChangeContext.getChangeSrcKey(), srcKey)
                  || !Objects.equals(edgeChangeContext.getChangeDstKey(), dstKey)) {
                // the key of the added edge is already used by an existing edge
                // with different endpoints
                throw new IllegalArgumentException(ErrorMessages.getMessage(
                    "EDGE_KEY_ALREADY_USED",
                    new Object[]{edgeKey}
                ));
              }
              // Both endpoints are marked together, which addEdgeChangesToChangeSet asserts.
              edgeChangeContext.srcKey = IGNORE_EDGE_MARKER;
              edgeChangeContext.dstKey = IGNORE_EDGE_MARKER;
            } else {
              // Removals and modifications take the graph's endpoints, since the change set
              // addresses an edge by key and both endpoints.
              edgeChangeContext.srcKey = srcKey;
              edgeChangeContext.dstKey = dstKey;
            }
          }
        }
      }
    });
  }

  /**
   * ERROR throws, WARN logs and continues, IGNORE continues silently; in both continuing cases the
   * caller still compares endpoints.
   */
  private void handleAddExistingEdge(long edgeKey, OnAddExistingElement addExistingEdgePolicy) {
    switch (addExistingEdgePolicy) {
      case ERROR:
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("EDGE_ALREADY_EXISTS", new Object[]{edgeKey})
        );
      case WARN:
        if (LOG.isWarnEnabled()) {
          LOG.warn(ErrorMessages.getMessage("EDGE_ALREADY_EXISTS", new Object[]{edgeKey}));
        }
        break;
      case IGNORE:
        break;
      default:
        throw new UnsupportedOperationException("Unknown policy: " + addExistingEdgePolicy);
    }
  }

  private Long2ObjectMap<EdgeChangeContext> createEdgeContextMap(
      List<ChangeSetEntry<Long, EdgeChanges>> edgeChanges,
      IdGenerationStrategy edgeIdGenerationStrategy
  ) {
    final Long2ObjectMap<EdgeChangeContext> map = new Long2ObjectOpenHashMap<>();
    for (ChangeSetEntry<Long, EdgeChanges> edgeChange : edgeChanges) {
      if (edgeIdGenerationStrategy == IdGenerationStrategy.AUTO_GENERATED
          && edgeChange.getChangeType() == ChangeType.ADD) {
        // Under AUTO_GENERATED the client's key of an added edge is overwritten in the entry
        // itself, so later passes read the generated key through getKey(). Removed and modified
        // edges keep the key of the existing edge.
        final long edgeKey = edgeKeyGenerator.getNextKey();
        edgeChange.setKey(edgeKey);
      }
      // Runs after any key regeneration and before the context is stored, so the map and every
      // later pass see remapped endpoints.
      adjustEdgeSrcAndDst(edgeChange);
      // A duplicate edge key replaces the earlier context, so both entries then resolve to the
      // last one.
      map.put(edgeChange.getKey(), new EdgeChangeContext(edgeChange));
    }

    return map;
  }

  /**
   * Rewrites an endpoint only when it names a vertex added with a generated key; null endpoints,
   * unmapped endpoints and entries without a value are left as they are.
   */
  private void adjustEdgeSrcAndDst(ChangeSetEntry<Long, EdgeChanges> edgeChange) {
    if (edgeChange.getValue() != null) {
      if (edgeChange.getValue().getSrcId() != null &&
          adjustedVerticesMapping.containsKey(edgeChange.getValue().getSrcId())) {
        edgeChange.getValue().setSrcId(adjustedVerticesMapping.get(edgeChange.getValue().getSrcId()));
      }
      if (edgeChange.getValue().getDstId() != null &&
          adjustedVerticesMapping.containsKey(edgeChange.getValue().getDstId())) {
        edgeChange.getValue().setDstId(adjustedVerticesMapping.get(edgeChange.getValue().getDstId()));
      }
    }
  }

  private ChangeSet removeEdge(ChangeSet changeSet, Object srcKey,
      Object dstKey, long edgeKey) {
    return changeSet.removeEdge(edgeKey, srcKey, dstKey);
  }

  /**
   * Registers the edge first, then writes its properties and label through updateEdge, so
   * additions and updates share one path.
   */
  private void addEdge(ChangeSet changeSet, EdgeChanges edge, Object srcKey, Object dstKey,
      long edgeKey) {
    changeSet.addEdge(edgeKey, srcKey, dstKey);
    updateEdge(changeSet, edge, srcKey, dstKey, edgeKey);
  }

  /**
   * Writes all property updates of the change; the label is written only when the change carries
   * one, so null leaves the label as it is.
   */
  private void updateEdge(ChangeSet changeSet, EdgeChanges edge, Object srcKey,
      Object dstKey, long edgeKey) {
    changeSet.setAllEdgePropertyValues(edgeKey, srcKey, dstKey, edge.getPropertyUpdates());
    if (edge.getLabelChange() != null) {
      changeSet.setEdgeLabel(edgeKey, srcKey, dstKey, edge.getLabelChange());
    }
  }

  /**
   * With a null graph no generator is created, and addVertex then keeps the client's key.
   */
  private void createVertexKeyGenerator(GmGraph graph,
      IdGenerationStrategy vertexIdGenerationStrategy) {
    if (graph != null) { //only create key generator in online Modus
      if (graph.isIdentityVertexKeyMapping()) {
        vertexKeyGenerator = new AutoIncrementVertexKeyGeneratorIdentityMapping(graph);
      } else {
        vertexKeyGenerator = new AutoIncrementVertexKeyGeneratorNonIdentityMapping(graph);
      }
    }
  }

  private <VID> void convertAndAddVertexChanges(
      ChangeSet changeSet,
      GmGraph graph,
      List<ChangeSetEntry<VID, VertexChanges>> vertexChanges,
      OnAddExistingElement addExistingVertexPolicy,
      IdGenerationStrategy vertexIdGenerationStrategy) {
    if (vertexIdGenerationStrategy == IdGenerationStrategy.AUTO_GENERATED) {
      createVertexKeyGenerator(graph, vertexIdGenerationStrategy);
    }
    // Entries are converted in list order; MODIFY uses the id inside the value, whereas REMOVE
    // uses the entry key.
    for (ChangeSetEntry<VID, VertexChanges> vertexChange : vertexChanges) {
      final VertexChanges vertex = vertexChange.getValue();
      switch (vertexChange.getChangeType()) {
        case ADD:
          addVertex(changeSet, vertex, graph, addExistingVertexPolicy, vertexIdGenerationStrategy);
          break;
        case REMOVE:
          removeVertex(changeSet, graph, vertexChange);
          break;
        case MODIFY:
          updateVertex(changeSet, graph, vertex);
          break;
        default:
          throw new IllegalArgumentException(vertexChange.getChangeType().toString());
      }
    }
  }

  /**
   * Throws NODE_KEY_NOT_FOUND unless the vertex is in the base graph, so a vertex added by the
   * same list cannot be modified here.
   */
  private void updateVertex(ChangeSet changeSet, GmGraph graph, VertexChanges vertex) {
    assertVertexExists(graph, vertex.getId());
    changeSet.setAllVertexPropertyValues(vertex.getId(), vertex.getPropertyUpdates());
    addVertexLabelChanges(changeSet, vertex);
  }

  /**
   * Label entries support only ADD and REMOVE; any other change type is rejected.
   */
  private void addVertexLabelChanges(ChangeSet changeSet, VertexChanges vertex) {
    final Object id = vertex.getId();
    for (ChangeSetEntry<String, String> labelChanges : vertex.getLabelChanges()) {
      switch (labelChanges.getChangeType()) {
        case ADD:
          changeSet.addVertexLabel(id, labelChanges.getKey());
          break;
        case REMOVE:
          changeSet.removeVertexLabel(id, labelChanges.getKey());
          break;
        default:
          throw new IllegalArgumentException(labelChanges.getChangeType().toString());
      }
    }
  }

  /**
   * The vertex is removed first; removeAdjacentEdges then records a removal for each incident edge
   * not yet in the change set.
   */
  private <VID> void removeVertex(ChangeSet changeSet, GmGraph graph,
      ChangeSetEntry<VID, VertexChanges> vertex) {
    final VID vertexKey = vertex.getKey();
    assertVertexExists(graph, vertexKey);
    changeSet.removeVertex(vertexKey);
    removeAdjacentEdges(changeSet, vertexKey, graph);
  }

  private void assertVertexExists(GmGraph graph, Object vertexKey) {
    if (!doesVertexExist(vertexKey, graph)) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("NODE_KEY_NOT_FOUND", new Object[]{vertexKey})
      );
    }
  }

  /**
   * Under AUTO_GENERATED with a graph, the client id is swapped for a generated key and remembered
   * in adjustedVerticesMapping. An existing key goes through the policy instead of being added,
   * yet properties and labels are still applied, so WARN and IGNORE update the existing vertex.
   * Offline, the vertex is added with its own key.
   */
  private void addVertex(ChangeSet changeSet, VertexChanges vertex, GmGraph graph,
      OnAddExistingElement addExistingVertexPolicy,
      IdGenerationStrategy vertexIdGenerationStrategy) {

    // When creating a new key generator, graph cannot be null, hence, if graph is not null,
    // add the vertex with a new key. Otherwise, add the vertex key provided by the delta.
    if (graph != null && vertexIdGenerationStrategy == IdGenerationStrategy.AUTO_GENERATED) {
      final Object generatedKey = vertexKeyGenerator.getNextKey();
      //keep mapping to adjust possible outgoing or incoming edges to the new key
      adjustedVerticesMapping.put(vertex.getId(), generatedKey);
      vertex.setId(generatedKey);
    }
    final Object vertexKey = vertex.getId();

    if (graph != null && doesVertexExist(vertexKey, graph)) {
      handleAddExistingVertex(vertexKey, addExistingVertexPolicy);
    } else {
      changeSet.addVertex(vertexKey);
    }
    changeSet.setAllVertexPropertyValues(vertexKey, vertex.getPropertyUpdates());
    addVertexLabelChanges(changeSet, vertex);
  }

  private void handleAddExistingVertex(Object vertexKey, OnAddExistingElement addExistingVertexPolicy) {
    switch (addExistingVertexPolicy) {
      case ERROR:
        throw new IllegalArgumentException(
            ErrorMessages.getMessage("VERTEX_ALREADY_DEFINED", new Object[]{vertexKey})
        );
      case WARN:
        if (LOG.isWarnEnabled()) {
          LOG.warn(ErrorMessages.getMessage("VERTEX_ALREADY_DEFINED", new Object[]{vertexKey}));
        }
        break;
      case IGNORE:
        break;
      default:
        throw new UnsupportedOperationException("Unknown policy: " + addExistingVertexPolicy);
    }
  }

  /**
   * vertexKeyToId returns -1 for an unknown key; a non-null graph is required.
   */
  private boolean doesVertexExist(Object vertexKey, GmGraph graph) {
    return graph.vertexKeyToId(vertexKey) != -1;
  }

  /**
   * Edges are stored in compressed form: the outgoing edges of vertex v are indices begin(v) to
   * begin(v+1)-1, e.g. begin(5)=10 and begin(6)=13 give edges 10, 11 and 12. Incoming edges use
   * the reverse arrays in the same way.
   */
  private void removeAdjacentEdges(ChangeSet changeSet, Object vertexKey, GmGraph graph) {
    assert graph != null;

    final int vertexId = graph.vertexKeyToId(vertexKey);
    if (vertexId == -1) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("NODE_KEY_NOT_FOUND", new Object[]{vertexKey})
      );
    }

    for (long e = graph.begin(vertexId); e < graph.begin(vertexId + 1); e++) {
      final int dstId = graph.nodeIdx(e);
      final Object dstKey = graph.vertexIdToKey(dstId);
      final long edgeKey = graph.edgeId2LongKey(e);

      // Only edges with no entry in the change set yet are removed, so an edge already recorded is
      // not written again.
      if (changeSet.getChangesForEdge(edgeKey) == null) {
        changeSet.removeEdge(edgeKey, vertexKey, dstKey);
      }
    }
    for (long e = graph.rBegin(vertexId); e < graph.rBegin(vertexId + 1); e++) {
      final int srcId = graph.rNodeIdx(e);
      final Object srcKey = graph.vertexIdToKey(srcId);
      // The reverse index is mapped to its forward edge index with e_rev2idx before the key
      // lookup, as the first loop reads keys by forward index.
      final long edgeKey = graph.edgeId2LongKey(graph.e_rev2idx(e));

      if (changeSet.getChangesForEdge(edgeKey) == null) {
        changeSet.removeEdge(edgeKey, srcKey, vertexKey);
      }
    }
  }
}
