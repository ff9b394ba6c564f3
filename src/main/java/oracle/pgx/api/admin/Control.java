/*
 * Declares the administration operations of an engine. Every operation but start() returns a
 * PgxFuture that callers wait on or chain. start() instead starts with the default configuration
 * and waits. The rest query sessions, graphs, memory, pools and configuration, or change state by
 * shutting down, pinning or demoting graphs, killing sessions and resizing pools.
 */
package oracle.pgx.api.admin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.PgxConfig;

/** Administration of an engine: start, stop and inspect it. */
public interface Control {

    PgxFuture<String> getVersion();

    PgxFuture<VersionInfo> getExtendedVersion();

    /** Starts the engine with the given JSON configuration. */
    PgxFuture<Void> start(String json);

    /** Starts the engine with the default configuration and waits until it runs. */
    void start() throws ExecutionException, InterruptedException;

    PgxFuture<Boolean> isRunning();

    /**
     * shutdown takes a timeout and yields a Boolean, while shutdownNow yields nothing;
     * shutdownNowIfRunning suits an engine that may already be stopped.
     */
    PgxFuture<Boolean> shutdown(long timeout, TimeUnit unit);

    PgxFuture<Void> shutdownNow();

    PgxFuture<Void> shutdownNowIfRunning();

    PgxFuture<Collection<SessionInfo>> getSessionInfos();

    PgxFuture<SessionInfo> getSessionInfo(String sessionId);

    PgxFuture<Collection<GraphInfo>> getGraphInfos();

    PgxFuture<GraphInfo> getGraphInfo(String graphName);

    /**
     * Two overloads: by graph name alone, or by name within a given session.
     */
    PgxFuture<GraphInfo> getGraphInfo(String sessionId, String graphName);

    PgxFuture<Map<PgxConfig.Field, Object>> getPgxConfig();

    PgxFuture<PgxConfig> getPgxConfigObject();

    PgxFuture<MemoryInfo> getMemoryInfo();

    PgxFuture<PoolInfo> getThreadPoolInfo(PoolType type);

    PgxFuture<JsonNode> getServerState();

    PgxFuture<Void> addPinnedGraph(GraphConfig cfg);

    PgxFuture<Void> demotePinnedGraph(GraphConfig cfg);

    PgxFuture<Void> killSession(String sessionId);

    PgxFuture<Void> resizePool(PoolType poolType, int parallelism);
}
