/*
 * Session-scoped graph lifecycle: load from a GraphConfig, preload on the server, store, describe
 * a location, and list graphs and snapshots. It can also check out a snapshot, test freshness and
 * refresh, rename, publish, and destroy. Graphs are addressed by name within a session, and
 * snapshots additionally by their creation timestamp.
 */
package oracle.pgx.api.internal;

import java.util.Collection;
import java.util.Deque;
import java.util.List;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.common.Pair;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.loaders.location.GraphLocation;

/** Core operations that load, store, publish, refresh and destroy graphs. */
public interface CoreGraphPersistenceApi {

    PgxFuture<Void> destroyGraphWithProperties(String sessionId, String graphName, boolean ignoreNotFound,
            PgxGraph.Retention retention);

    PgxFuture<Void> preload(GraphConfig cfg);

    /**
     * Unlike the one-argument form, this one names the preloaded graph and chooses whether to
     * publish it.
     */
    PgxFuture<Void> preload(GraphConfig cfg, String name, boolean publish);

    PgxFuture<Boolean> isFresh(String sessionId, String graphName);

    /**
     * blockIfFull decides whether the refresh waits when it cannot proceed at once.
     */
    PgxFuture<Graph> refresh(String sessionId, String graphName, boolean blockIfFull);

    PgxFuture<Collection<Graph>> getGraphs(String sessionId);

    PgxFuture<Deque<GraphMetaData>> getAvailableSnapshots(String sessionId, GraphConfig config);

    /**
     * creationTs picks one of the snapshots that getAvailableSnapshots lists for the graph's
     * config.
     */
    PgxFuture<Graph> checkout(String sessionId, String graphName, long creationTs);

    PgxFuture<GraphMetaData> getSnapshot(String sessionId, String graphName, long creationTs);

    PgxFuture<Graph> loadGraphWithProperties(String sessionId, GraphConfig cfg, String name);

    PgxFuture<GraphConfig> describeGraph(String sessionId, GraphLocation location);

    PgxFuture<Graph> getGraphResult(String sessionId, String graphName, boolean ignoreNotFound);

    PgxFuture<Void> storeGraphWithProperties(String sessionId, String graphName, GraphConfig config, boolean overwrite);

    PgxFuture<Pair<List<DataListener>, List<DataListener>>> createListeners(String sessionId, GraphConfig config,
            boolean prepareForRead);

    PgxFuture<Void> renameGraph(String sessionId, String graphName, String newGraphName);

    /**
     * Only the named vertex and edge properties are published along with the graph.
     */
    PgxFuture<Void> publish(String sessionId, String graphName, Collection<String> vertexPropNames,
            Collection<String> edgePropNames);

    PgxFuture<Boolean> isPublished(String sessionId, String graphName);
}
