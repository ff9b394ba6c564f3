/*
 * Reads, refreshes, checks freshness of and writes graphs and tables by passing engine data to the
 * loader and storer layer. Reads go through a Loader chosen by config type: GraphLoader for
 * RelationalGraphConfig, otherwise the facade's loader. Each read yields a RawGraph whose metadata
 * records the data-source version. isFresh later compares that version with the source's current
 * one. refreshGraph applies a DeltaUpdater when the facade supports it and otherwise falls back to
 * a full readGraph. Before storing, writes put the cached properties in the order the config lists
 * them; the class holds no per-instance state.
 */
package oracle.pgx.engine.persistence;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.PoolType;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.ConversionHelper;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.admin.Ctrl;
import oracle.pgx.engine.instance.CachedEdgeLabel;
import oracle.pgx.engine.instance.CachedGraph;
import oracle.pgx.engine.instance.CachedGraphWithProperties;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.engine.instance.CachedVertexLabels;
import oracle.pgx.engine.instance.Loadable;
import oracle.pgx.engine.instance.PersistentGraph;
import oracle.pgx.engine.util.GraphMetaDataUtils;
import oracle.pgx.loaders.api.DeltaUpdater;
import oracle.pgx.loaders.api.GraphIo;
import oracle.pgx.loaders.api.GraphLoader;
import oracle.pgx.loaders.api.Loader;
import oracle.pgx.loaders.api.LoaderFacade;
import oracle.pgx.loaders.api.Storer;
import oracle.pgx.loaders.api.StorerException;
import oracle.pgx.loaders.api.TableIo;
import oracle.pgx.loaders.api.heterogeneous.TableLoader;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceManager {

  private static final Logger LOG = LoggerFactory.getLogger(PersistenceManager.class);

  /**
   * Empty constructor; every method works only from its arguments and static lookups, so instances
   * carry nothing between calls.
   */
  public PersistenceManager() {

  }

  /**
   * Indexes the cached properties by name, then inserts them into a fresh PropertyMap in config
   * order, so stored columns follow the config; cached {b, a} with config [a, b] yields a then b.
   * Cached properties the config does not list are dropped. A config name with no cached match is
   * put with the null that the lookup returns. Duplicate cached names make Collectors.toMap throw
   * IllegalStateException.
   */
  private static PropertyMap fixPropOrder(Collection<CachedProperty> cachedProperties,
                                          List<GraphPropertyConfig> graphPropertyConfigs) {
    Map<String, GmProperty<?>> namedProperties = cachedProperties.stream()
        .collect(Collectors.toMap(Loadable::getName, Loadable::get));
    PropertyMap propertyMap = new PropertyMap();
    graphPropertyConfigs.forEach(propConfig ->
        propertyMap.put(propConfig.getName(), namedProperties.get(propConfig.getName())));
    return propertyMap;
  }

  /**
   * Produces the same name-indexed, config-ordered map as fixPropOrder using an explicit loop;
   * writeRowTable is its only caller here.
   */
  private static PropertyMap fixPropertyMapOrder(Collection<CachedProperty> cachedProperties,
                                                 List<GraphPropertyConfig> graphPropertyConfigs) {
    final Map<String, GmProperty<?>> namedProperties = cachedProperties.stream()
        .collect(Collectors.toMap(Loadable::getName, Loadable::get));
    final PropertyMap fixedPropMap = new PropertyMap();
    for (GraphPropertyConfig propConfig : graphPropertyConfigs) {
      fixedPropMap.put(propConfig.getName(), namedProperties.get(propConfig.getName()));
    }
    return fixedPropMap;
  }

  /**
   * Does no work of its own: the facade matched to the config builds both listener lists, and
   * prepareForRead is passed through unchanged.
   */
  public Pair<List<DataListener>, List<DataListener>> createListeners(
      TaskContext origin,
      GraphConfig config,
      boolean prepareForRead
  ) {
    final LoaderFacade facade = GraphIo.findFacade(config);
    return facade.prepare(origin, config, prepareForRead);
  }

  public GmRowTableWithProperties readRowTable(
      TaskContext origin,
      GraphTableConfig config
  ) throws LoaderException, InterruptedException {
    // Uses the server-wide loader listeners from Ctrl, the same list readGraph passes to graph
    // loaders.
    List<GraphBuilderListener> listeners = Ctrl.get().getLoaderListeners();
    TableLoader loader = TableIo.findTableLoader(origin, listeners, config);
    return loader.loadRowTable();
  }

  private Loader getLoader(TaskContext origin, List<GraphBuilderListener> listeners,
        GraphConfig config) {
    // Relational configs skip the facade lookup and get a GraphLoader directly; every other config
    // is resolved through GraphIo.findFacade.
    if (config instanceof RelationalGraphConfig) {
      // heterogeneous graphs
      return new GraphLoader(origin, listeners, (RelationalGraphConfig) config);
    } else {
      final LoaderFacade facade = GraphIo.findFacade(config);
      return facade.getLoader(origin, listeners, config);
    }
  }

  private GraphMetaData generateMetaData(GmGraphWithProperties graphWithProperties, long startMs,
      long endMs, GraphConfig config, String dataVersion) {

    // startMs becomes the creation-request time and endMs the creation time, so together they span
    // only the load call in the caller.
    GraphMetaData metaData = GraphMetaDataUtils.createFromGraphWithProperties(graphWithProperties);
    metaData.setCreationRequestTimestamp(startMs);
    metaData.setCreationTimestamp(endMs);
    metaData.setConfig(config);

    metaData.setDataSourceVersion(dataVersion);
    return metaData;
  }

  public RawGraph readGraph(
      TaskContext origin,
      GraphConfig config)
      throws LoaderException {

    List<GraphBuilderListener> listeners = Ctrl.get().getLoaderListeners();
    // try-with-resources closes the loader even when loading throws.
    try (Loader loader = getLoader(origin, listeners, config)) {
      // Semi-sorting and reverse-edge creation are switched off before loading, so the returned
      // graph is built without them.
      loader.doSemiSort(false);
      loader.createReverseEdges(false);

      long startMs = System.currentTimeMillis();
      GmGraphWithProperties graphWithProperties = loader.loadGraphAndProperties();
      long endMs = System.currentTimeMillis();
      // Byte size converted to megabytes and narrowed to int, used only for the log line below.
      int memoryMbs = (int) ConversionHelper.toMB(graphWithProperties.getSizeInBytes());

      // Version read after loading; it goes into the metadata and is the value isFresh later
      // compares against the source.
      String dataVersion = loader.getDataSourceVersion();

      GmGraph g = graphWithProperties.getGraph();
      LOG.info("loaded data-source version {}: N = {} E = {} est. memory (MB) = {}",
          dataVersion, g.numVertices(), g.numEdges(), memoryMbs);

      GraphMetaData metaData =
          generateMetaData(graphWithProperties, startMs, endMs, config, dataVersion);

      // Starting from this point we should be able to detect changes to the original data sorce
      Loader.initializeDeltaUpdaters(config, dataVersion);

      return new RawGraph(graphWithProperties, metaData);
    }
  }

  /**
   * Check freshness of in memory graph.
   */
  private boolean isHomogeneousGraphFresh(GraphConfig config, PersistentGraph graph)
      throws LoaderException {

    // The version recorded when the cached graph was loaded; without one the graph cannot be
    // compared and is reported stale.
    final String given = graph.getMetaData().getDataSourceVersion();
    if (given == null) {
      LOG.warn("no data source version associated with cached graph {}", graph.getName());
      return false;
    }

    LoaderFacade facade = GraphIo.findFacade(config);
    // A loader is opened only to ask for the source's current version and is closed when the block
    // exits.
    try (Loader loader = facade.getLoader(config)) {

      final String current = loader.getDataSourceVersion();

      LOG.debug("isFresh: given = " + given + " current = " + current);
      // Equal versions mean fresh without consulting any updater.
      if (given.equals(current)) {
        return true;
      }

      // When versions differ, only an auto-refreshing delta setup can still count as fresh, and
      // only when its cache is valid and holds no pending changes. With differing versions, auto
      // refresh on and a valid cache, 0 changes returns true and 3 changes returns false.
      if (facade.supportsDeltaUpdate(config) && config.getLoading().isAutoRefresh()) {

        DeltaUpdater updater = facade.getUpdater(config);
        LOG.debug("isFresh: changes valid: {}, num changes: {}", updater.isCacheValid(), updater.getChangesCount());
        return updater.isCacheValid() && updater.getChangesCount() == 0;

      } else {
        return false;
      }
    }
  }

  /**
   * Returns false in every case after logging a warning, so isFresh reports heterogeneous graphs
   * as never fresh.
   */
  private boolean isHeterogeneousGraphFresh(RelationalGraphConfig config, PersistentGraph graph)
      throws LoaderException {
    LOG.warn(
        "checking for freshness of the heterogeneous graph {} is not supported; it considering not fresh",
        graph.getName());
    return false;
  }

  /**
   * Dispatches on config type; relational configs take the heterogeneous path.
   */
  public boolean isFresh(PersistentGraph graph) throws LoaderException {
    final GraphConfig config = graph.getConfig();
    if (config instanceof RelationalGraphConfig) {
      return isHeterogeneousGraphFresh((RelationalGraphConfig) config, graph);
    } else {
      return isHomogeneousGraphFresh(config, graph);
    }
  }

  /**
   * Only asks the config's facade; it does not check whether auto refresh is enabled.
   */
  public boolean supportsDeltaRefresh(PersistentGraph graph) {
    GraphConfig config = graph.getConfig();
    LoaderFacade facade = GraphIo.findFacade(config);
    return facade.supportsDeltaUpdate(config);
  }

  /**
   * Refreshes the graph by a delta update if possible, otherwise by reading a new graph snapshot.
   */
  private UpdateResult refreshHomogeneousGraph(GraphConfig config, TaskContext origin, PersistentGraph graph)
      throws LoaderException {

    final LoaderFacade facade = GraphIo.findFacade(config);
    if (facade.supportsDeltaUpdate(config)) {

      DeltaUpdater updater = facade.getUpdater(config);
      // Without auto refresh, changes are pulled here on demand; with auto refresh, the updater's
      // current cache is used as it stands.
      if (!config.getLoading().isAutoRefresh()) {
        LOG.debug("No auto refresh configured: Fetching changes");
        updater.fetchChanges();
      }

      if (updater.isCacheValid()) {
        // deltaUpdate returns null when the updater holds zero changes, and that null is passed
        // straight to the caller.
        return deltaUpdate(updater, graph);
      } else {
        LOG.debug("cache became invalid, force complete reload");

        // An invalid change cache forces a full reload from the graph's own config.
        final RawGraph newGraph = readGraph(origin, graph.getConfig());

        String dataSourceVersion = newGraph.getMetaData().getDataSourceVersion();
        // Re-initialises the updater at the new snapshot's version so later changes are counted
        // from that snapshot.
        updater.initialize(dataSourceVersion);
        return new UpdateResult(newGraph, RefreshType.NEW_SNAPSHOT);
      }

    } else {
      LOG.debug("delta update either not supported or disabled: refresh via full read");
      return new UpdateResult(readGraph(origin, graph.getConfig()), RefreshType.NEW_SNAPSHOT);
    }
  }

  private UpdateResult refreshHeterogeneousGraph(RelationalGraphConfig config, TaskContext origin, PersistentGraph graph)
      throws LoaderException {
    LOG.debug("delta update is not supported for heterogeneous graphs");
    // Always a full read, so the result is always NEW_SNAPSHOT.
    return new UpdateResult(readGraph(origin, graph.getConfig()), RefreshType.NEW_SNAPSHOT);
  }

  public UpdateResult refreshGraph(TaskContext origin, PersistentGraph graph) throws LoaderException {
    // The pool check runs only when JVM assertions are enabled.
    assert Server.inPool(PoolType.IO_POOL);
    final GraphConfig config = graph.getConfig();
    if (config instanceof RelationalGraphConfig) {
      return refreshHeterogeneousGraph((RelationalGraphConfig) config, origin, graph);
    } else {
      return refreshHomogeneousGraph(config, origin, graph);
    }
  }

  /**
   * Fetch deltas for a graph and return the count of fetched deltas available in the delta cache.
   */
  public long fetchDeltas(GraphConfig config) {

    assert Server.inPool(PoolType.IO_POOL);
    final LoaderFacade facade = GraphIo.findFacade(config);
    // Callers must pick a delta-capable config; this is checked only under assertions, and the
    // updater lookup follows regardless.
    assert facade.supportsDeltaUpdate(config);

    DeltaUpdater updater = facade.getUpdater(config);
    long start = System.nanoTime();
    final long numChanges = updater.fetchChanges();
    long stop = System.nanoTime();
    // A return of -1 from fetchChanges marks an invalid change cache and is passed on unchanged.
    if (numChanges == -1) {
      LOG.debug("change cache is invalid");
      return -1L;
    }

    // Returns the updater's getChangesCount rather than numChanges; the debug line logs both.
    final long totalChangesCount = updater.getChangesCount();
    if (LOG.isDebugEnabled()) {
      // Elapsed nanoseconds are truncated to whole seconds, so a 1.9-second fetch logs as 1.
      LOG.debug("fetched {} changes in {} seconds. Total: {} changes", numChanges,
          TimeUnit.SECONDS.convert(stop - start, TimeUnit.NANOSECONDS), totalChangesCount);
    }

    return totalChangesCount;
  }

  public static GmGraphWithProperties toGmGraphWithProperties(CachedGraph graph) {
    // Rebuilds a graph-with-properties view from the cached graph so the delta updater can take it
    // as input.
    CachedGraphWithProperties cachedGraphWithProperties =
        CachedGraphWithProperties.createFromGraph(graph);
    return cachedGraphWithProperties.toGmGraphWithProperties();
  }

  /**
   * Applies the fetched changes, in place if the updater allows it, otherwise as a new snapshot.
   */
  private static UpdateResult deltaUpdate(DeltaUpdater updater, PersistentGraph graph) {
    assert updater != null;

    // With no pending changes there is nothing to apply, and the method returns null instead of an
    // UpdateResult.
    if (updater.getChangesCount() == 0) {
      return null;
    }

    GmGraphWithProperties oldGraph = toGmGraphWithProperties(graph);
    LOG.debug("deltaUpdate starting. old graph: N = " + oldGraph.getGraph().numVertices()
        + "  E = " + oldGraph.getGraph().numEdges());

    long startMs = System.currentTimeMillis();
    // The updater either modifies oldGraph and returns it, or returns a different object that
    // holds the new snapshot.
    GmGraphWithProperties newGraph = updater.deltaUpdate(oldGraph);
    long endMs = System.currentTimeMillis();

    // sanity checks
    assert newGraph.getNodeProps().size() == oldGraph.getNodeProps().size();
    // The delta must keep the vertex and edge property counts the same; this is checked only with
    // assertions enabled.
    assert newGraph.getEdgeProps().size() == oldGraph.getEdgeProps().size();

    GmGraph gmGraph = newGraph.getGraph();

    RawGraph rawGraph = null;
    GraphMetaData metaData;
    RefreshType refreshType;
    // Identity comparison: the same object back means only properties changed in place, so the
    // existing graph's metadata object is reused.
    if (newGraph == oldGraph) {
      metaData = graph.getMetaData();
      refreshType = RefreshType.IN_PLACE_PROPERTY_UPDATE;

    } else {
      // A new snapshot gets metadata derived from the new graph itself.
      metaData = GraphMetaDataUtils.createFromGraphWithProperties(newGraph);
      refreshType = RefreshType.NEW_SNAPSHOT;
    }

    int memoryMbs = (int) ConversionHelper.toMB(newGraph.getSizeInBytes());
    LOG.info("delatUpdate done graph: N = {} E = {}, est, memory (MB) = {} . isInPlace = {}",
        gmGraph.numNodes(), gmGraph.numEdges(), memoryMbs, newGraph == oldGraph);

    // These setters run on whichever metadata was chosen, so an in-place update overwrites the
    // timestamps and version on the live graph's metadata.
    metaData.setCreationRequestTimestamp(startMs);
    metaData.setCreationTimestamp(endMs);
    metaData.setConfig(graph.getConfig());
    // The updater's version becomes the new data-source version, which later freshness checks
    // compare against.
    metaData.setDataSourceVersion(updater.getVersion());

    // rawGraph stays null for in-place updates, so the result carries no graph, only
    // IN_PLACE_PROPERTY_UPDATE.
    if (newGraph != oldGraph) {
      rawGraph = new RawGraph(newGraph, metaData);
    }

    return new UpdateResult(rawGraph, refreshType);
  }

  public GraphConfig writeGraph(TaskContext origin, GmGraph graph,
      Collection<CachedProperty> cachedVertexProps,
      Collection<CachedProperty> cachedEdgeProps, CachedVertexLabels cachedVertexLabels,
      CachedEdgeLabel cachedEdgeLabel, GraphConfig config,
      boolean overwrite)
      throws StorerException {

    // Both property maps are reordered to match the config before storing.
    PropertyMap vertexProps = fixPropOrder(cachedVertexProps, config.getVertexProps());
    PropertyMap edgeProps = fixPropOrder(cachedEdgeProps, config.getEdgeProps());
    GmSetProperty<String> vertexLabels = cachedVertexLabels.get();
    GmStringProperty edgeLabel = cachedEdgeLabel.get();

    // The storer is closed after storing, whether or not storing throws.
    try (Storer storer = GraphIo.findStorer(origin, config)) {
      storer.storeGraphAndProperties(
          graph, vertexProps, edgeProps, vertexLabels, edgeLabel, overwrite);
    }
    // Returns the same config object it received.
    return config;
  }

  public GraphTableConfig writeVertexTable(TaskContext origin, GmVertexTable gmVertexTable,
                                 Collection<CachedProperty> cachedProperties,
                                 CachedVertexLabels cachedVertexLabels,
                                 GraphTableConfig tableConfig, boolean overwrite)
      throws StorerException {

    // Properties are put in the order tableConfig lists them before being wrapped with the vertex
    // table and its labels.
    PropertyMap properties = fixPropOrder(cachedProperties, tableConfig.getProps());
    GmSetProperty<String> vertexLabels = cachedVertexLabels.get();
    GmVertexTableWithProperties vertexTable =
        new GmVertexTableWithProperties(gmVertexTable, properties, vertexLabels);

    TableIo.storeVertexTable(origin, tableConfig, vertexTable, overwrite);
    return tableConfig;
  }

  public GraphTableConfig writeEdgeTable(TaskContext origin,
                                         GmVertexTableWithProperties sourceVertexTable,
                                         GmVertexTableWithProperties destinationVertexTable,
                                         GmEdgeTable gmEdgeTable,
                                         Collection<CachedProperty> cachedProperties,
                                         CachedEdgeLabel cachedEdgeLabel,
                                         GraphTableConfig tableConfig,
                                         boolean overwrite)
      throws StorerException {

    PropertyMap properties = fixPropOrder(cachedProperties, tableConfig.getProps());
    GmStringProperty edgeLabel = cachedEdgeLabel.get();

    // The edge table is stored together with its source and destination vertex tables and its edge
    // labels.
    GmEdgeTableWithProperties edgeTable =
        new GmEdgeTableWithProperties(sourceVertexTable, destinationVertexTable, gmEdgeTable,
            properties, edgeLabel);

    TableIo.storeEdgeTable(origin, tableConfig, edgeTable, overwrite);
    return tableConfig;
  }

  public GraphTableConfig writeRowTable(
      TaskContext origin,
      GmRowTableWithProperties rowTableWithProperties,
      Collection<CachedProperty> cachedProperties,
      GraphTableConfig tableConfig,
      boolean overwrite
  ) throws StorerException {
    // The reordered properties replace whatever properties the incoming row table carried; only
    // its bare rows are reused.
    final PropertyMap properties = fixPropertyMapOrder(cachedProperties, tableConfig.getProps());
    final GmRowTable rowTable = rowTableWithProperties.getRowTable();
    // A row table rebuilt from the original rows and the reordered properties.
    final GmRowTableWithProperties reorderedRowTable = new GmRowTableWithProperties(rowTable, properties);

    // Only the rebuilt table is stored.
    TableIo.storeRowTable(origin, tableConfig, reorderedRowTable, overwrite);
    return tableConfig;
  }

  /**
   * Clears the facade's cache entry for this config once the config is no longer needed.
   */
  public void onFreeConfig(GraphConfig config) throws LoaderException {
    LoaderFacade facade = GraphIo.findFacade(config);
    facade.clearCache(config);
  }

  /**
   * Has no resources to release.
   */
  public void close() {
  }
}
