/*
 * Runs and administers a single PGX engine held as a process-wide singleton. start parses a JSON
 * config, creates a temp directory and a Guice injector, restarts the runtime, runs the Server
 * loop on one daemon thread and then preloads the configured graphs. The engine counts as running
 * exactly while exec is non-null, so each admin query first passes throwIfNotRunningAsync and then
 * either reads shared fields or enqueues an AdminTask on the server. shutdown and reset undo start
 * and null every field, which is what allows a later start. Most public methods synchronize on the
 * singleton, so starting, stopping and state checks do not interleave.
 */
package oracle.pgx.engine.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.admin.AbstractControl;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.OptionalComponent;
import oracle.pgx.common.OptionalComponentLoader;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.util.DaemonThreadFactory;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.RunnableWithException;
import oracle.pgx.compilers.Compilers;
import oracle.pgx.config.BasicSchedulerConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphConfigFactory;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.PreloadGraphConfig;
import oracle.pgx.config.SchedulerStrategy;
import oracle.pgx.config.StaticConfig;
import oracle.pgx.config.VersionConfig;
import oracle.pgx.engine.PgxModule;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.exec.AdminTask;
import oracle.pgx.engine.exec.ExecutionManager;
import oracle.pgx.engine.exec.PgxPool;
import oracle.pgx.engine.exec.Task;
import oracle.pgx.engine.exec.TaskQueue;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.PersistentGraph;
import oracle.pgx.engine.instance.ShareableGraph;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.utils.RandomUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Ctrl creates an {@link Server} object, configures it properly and serves as a "proxy" to
 * control the PGX instance (e.g. shutdown).
 *
 * Lifecycle: A single Ctrl instance is held as a singleton (see {@link #get()}): Its
 * {@link #start(String)} and {@link #shutdown(long, TimeUnit)} methods need to be
 * called to create a live PGX instance and stop it again.
 *
 * Restarts of PGX are allowed after a previous instance was loaded and stopped through explicit
 * {@link #start(String)} and {@link #shutdown(long, TimeUnit)} call, but at any time at most one
 * instance may exist.
 *
 */
public class Ctrl extends AbstractControl {

    /**
     * shutdownNow uses this as the timeout twice: once for the server to finish its tasks and once
     * for the server loop to stop. A shutdown can therefore take about 20 seconds plus cleanup
     * before its future completes.
     */
    private static final int SHUTDOWN_GRACE_PERIOD_SECS = 10;
    private static final Logger LOG = LoggerFactory.getLogger(Ctrl.class);

    static {
        // The static block runs once, when the class is initialized, so this warning is printed at
        // most once per class loader.
        if (LOG.isTraceEnabled()) {
            LOG.warn("PGX runs with the log level set to TRACE. This setting might negatively impact "
                    + "the performance of certain computations. If you do not need TRACE level, consider setting the "
                    + "log level to ERROR or INFO in your log4j configuration");
        }
    }

    /**
     * Passed to RandomUtils.createTmpDir as the name prefix for the per-start temp directory,
     * which reset later deletes recursively.
     */
    public static final String TMP_DIR_PREFIX = "PGX_ENGINE_";

    /**
     * loadConfig checks these components, and the loader may update the parsed config to match
     * what is available.
     */
    private static final OptionalComponent[] OPTIONAL_COMPONENTS = new OptionalComponent[] {
            new RtsComponent(),
            new MemoryMapperWriterComponent()
    };

    /**
     * The only running flag: up() is exec != null. start sets it right after the server loop is
     * submitted, and reset nulls it.
     */
    private ExecutorService exec;
    private Server server;
    private File tmpDir;

    /**
     * Listener lists outlive a single start, but reset clears both, so listeners have to be
     * registered again before each start.
     */
    private final List<GraphBuilderListener> loaderListeners = new LinkedList<>();
    /**
     * start also adds the server's tasks tracker here, and reset removes it again, so restarts do
     * not pile up trackers.
     */
    private final List<TaskListener> taskListeners = new LinkedList<>();

    /**
     * Filled by both preload loops in start, keyed by graph name, read only by
     * lookupPreloadedGraph and emptied by reset.
     */
    @Deprecated
    private final Map<String, GraphConfig> preloadedGraphs = new HashMap<>();

    /**
     * Lets logThreadStackDump pick trace or debug once and then log through a single lambda; the
     * varargs shape matches SLF4J's logging methods.
     */
    interface LogLevelPrinter {
        void log(String format, Object... arguments);
    }

    /**
     * get() returns whatever this field holds; the first instance is created when ControlHolder is
     * first initialized, which is the first call to get().
     */
    public static final class ControlHolder {
        public static Ctrl instance = new Ctrl();
    }

    /**
     * Values stored with a null session id. reset does not clear this map, so they survive
     * shutdown and restart.
     */
    private final Map<String, Object> adminUserData = new HashMap<>();

    /**
     * Set in start and nulled in reset; MemoryInfoBuilder, PoolInfoBuilder and
     * ServerStateInfoBuilder are taken from it on demand.
     */
    private Injector injector;
    private PgxConfig pgxConfig;

    /**
     * reset never nulls this, so the JVM hook is registered at most once even across several
     * start/shutdown cycles.
     */
    private Thread shutdownHook;

    public Ctrl() {
    }

    public static Ctrl get() {
        return ControlHolder.instance;
    }

    /**
     * Returns the live list rather than a copy; callers that change it directly bypass the
     * throwIfRunning check in addLoaderListener.
     */
    public List<GraphBuilderListener> getLoaderListeners() {
        return loaderListeners;
    }

    public List<TaskListener> getTaskListeners() {
        return taskListeners;
    }

    public Server getServer() {
        return server;
    }

    /**
     * Returns the PGX version.
     */
    public synchronized PgxFuture<String> getVersion() {
        // Needs no running engine; the value is the VERSION constant.
        return runOnCallerThread(() -> VersionConfig.VERSION);
    }

    /**
     * Returns the extended PGX version info.
     */
    public synchronized PgxFuture<VersionInfo> getExtendedVersion() {
        // Fixed build details combined with the version constant; works whether or not the engine
        // is up.
        return runOnCallerThread(() -> new VersionInfo(
                VersionConfig.VERSION,
                "2019-01-18T03:15:37.912-08:00",
                "builder",
                "88f68589a552b69e0e1ee859a3167f0a7a1b1a32"));
    }

    /**
     * The json argument is the complete engine configuration. The whole body runs while holding
     * the Ctrl lock.
     */
    public synchronized PgxFuture<Void> start(final String json) {
        return runOnCallerThread(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // A second start while exec is set is rejected; the engine must be shut down
                // first.
                if (up()) {
                    throw new IllegalStateException(ErrorMessages.getMessage("ENGINE_ALREADY_RUNNING"));
                }
                LOG.debug(">>> start engine");

                // These assertions rely on reset having nulled every field after the previous
                // shutdown or failed start.
                assert server == null;
                assert tmpDir == null;
                assert exec == null;
                // Any exception before succeeded is set, including a strict-mode preload failure,
                // reaches the finally block, and reset then deletes the temp directory and nulls
                // the fields, so a later start is possible.
                boolean succeeded = false;
                try {
                    pgxConfig = loadConfig(json);
                    // loadConfig has already guaranteed a non-null base tmp dir; the new directory
                    // is unique per start.
                    tmpDir = RandomUtils.createTmpDir(pgxConfig.getTmpDir(), TMP_DIR_PREFIX);
                    LOG.debug("creating new tmp directory " + tmpDir.getAbsolutePath());

                    // The injector is built with this start's temp directory and config, so each
                    // start gets fresh bindings.
                    injector = Guice.createInjector(new PgxModule(tmpDir, pgxConfig));

                    // The runtime is restarted with this config before the Server instance is
                    // created.
                    PgxRuntime.restart(pgxConfig.getRuntimeConfig());

                    // The hook is installed only when the config enables it, and at most once per
                    // JVM.
                    if (pgxConfig.isEnableShutdownCleanupHook()) {
                        initShutdownHook(); // enable automatic cleanup (best effort)
                    }
                    // Each field is looked up and concatenated, so the loop is skipped entirely
                    // unless DEBUG is enabled.
                    if (LOG.isDebugEnabled()) {
                        // we check the log level manually here because the iteration below is costly
                        for (PgxConfig.Field field : PgxConfig.Field.values()) {
                            // skip compiler, native and parallelism settings, they clutter up the log
                            if (field == PgxConfig.Field.CC || field == PgxConfig.Field.CFLAGS
                                    || field == PgxConfig.Field.USE_NATIVE_LOADERS
                                    || field == PgxConfig.Field.USE_NATIVE_ANALYSIS
                                    || field == PgxConfig.Field.PARALLELISM
                                    || field == PgxConfig.Field.LFLAGS) {
                                continue;
                            }
                            LOG.debug("[" + field.toKey() + "=" + pgxConfig.getValues().get(field) + "]");
                        }
                    }
                    server = injector.getInstance(Server.class);

                    // Registering the tracker before the loop starts means its tasks are tracked
                    // from the first one on.
                    taskListeners.add(server.getTasksTracker());

                    if (pgxConfig.isInitPgqlOnStartup()) {
                        server.initPgqlAsync();
                    }

                    // Once exec is set, up() reports true, so the strict-mode shutdownNow calls
                    // below pass shutdown's throwIfNotRunning check.
                    exec = Executors.newSingleThreadExecutor(new DaemonThreadFactory("pgx-server-main-thread"));
                    exec.execute(server);

                    // load preloaded graphs
                    GraphConfigFactory factory = GraphConfigFactory.forAnyFormat();
                    List<String> graphPaths = pgxConfig.getGraphs();
                    List<PreloadGraphConfig> preloadGraphConfigs = pgxConfig.getPreloadGraphs();
                    // The two config styles are exclusive; for example, one path in graphs and one
                    // entry in preload_graphs fails here, and the finally block resets.
                    if (graphPaths.size() > 0 && preloadGraphConfigs.size() > 0) {
                        throw new IllegalArgumentException(ErrorMessages.getMessage("PRELOADED_GRAPH_WITH_GRAPHS"));
                    }
                    // An index loop is used so that a null entry can be reported through
                    // GmParseException with its position i.
                    for (int i = 0; i < graphPaths.size(); i++) {
                        try {
                            String path = graphPaths.get(i);
                            if (path == null) {
                                throw new GmParseException(ErrorMessages.getMessage("FIXED_GRAPH_NULL"), i, 0L);
                            }
                            GraphConfig cfg = factory.fromPath(path);
                            // Blocking on get() loads graphs one after another in list order; in
                            // non-strict mode a failing graph is logged and the loop moves on.
                            server.preload(cfg).get();
                            LOG.debug("preloading graph {}", cfg.getName());
                            preloadedGraphs.put(cfg.getName(), cfg);
                        } catch (ExecutionException | IOException | GmParseException e) {
                            // In strict mode the engine is stopped before rethrowing, and the
                            // finally block then also runs reset.
                            if (pgxConfig.isStrictMode()) {
                                shutdownNow();
                                throw new IllegalArgumentException(e);
                            } else {
                                LOG.error(e.getMessage(), e);
                            }
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored before wrapping, so callers up the
                            // stack can still see the interruption.
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException(e);
                        }
                    }

                    // Unlike the loop above, each entry supplies its own name and publish flag,
                    // and the graph is recorded under that given name, not the config's name.
                    for (PreloadGraphConfig currentGraphConfig : preloadGraphConfigs) {
                        try {
                            String name = currentGraphConfig.getName();
                            String path = currentGraphConfig.getPath();
                            GraphConfig cfg = factory.fromPath(path);
                            server.preload(cfg, name, currentGraphConfig.isPublish()).get();
                            LOG.debug("preloading graph {}", name);
                            preloadedGraphs.put(name, cfg);
                        } catch (ExecutionException | IOException e) {
                            if (pgxConfig.isStrictMode()) {
                                shutdownNow();
                                throw new IllegalArgumentException(e);
                            } else {
                                LOG.error(e.getMessage(), e);
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IllegalStateException(e);
                        }
                    }
                    LOG.info(">>> PGX engine {} running.", VersionConfig.VERSION);

                    // Reached only when every preload either succeeded or was tolerated in
                    // non-strict mode.
                    succeeded = true;

                    return null;
                } finally {
                    if (!succeeded) {
                        reset();
                    }
                }
            }

        });
    }

    /**
     * Registers a JVM shutdown hook that stops a running engine when the process exits.
     */
    private void initShutdownHook() {
        // Returning early keeps restarts from stacking up several hooks.
        if (shutdownHook != null) { // already added?
            return;
        }
        // schedule shutdown at jvm shutdown
        Runnable hook = () -> get().shutdownNowIfRunning().exceptionally(e -> {
            LOG.error("something went wrong during shutdown", e);
            // last ditch effort to cleanup remaining resources, but this might leave the system
            // in an undefined state
            get().reset();
            return null;
        });
        shutdownHook = new Thread(hook, "pgx-jvm-shutdown-hook");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Parses the JSON through a stream closed by try-with-resources, then lets the optional
     * component loader adjust the config.
     */
    private PgxConfig loadConfig(final String json) throws IOException {
        PgxConfig pgxConfig;
        try (InputStream is = IOUtils.toInputStream(json)) {
            pgxConfig = PgxConfig.getInstance(is, null);
        }

        assert pgxConfig != null;
        OptionalComponentLoader.checkOptionalComponentsAndUpdateConfig(pgxConfig, OPTIONAL_COMPONENTS);

        // A config without a tmp dir is rejected here, because start needs one to create the
        // engine's working directory.
        if (pgxConfig.getTmpDir() == null) {
            throw new IllegalStateException(ErrorMessages.getMessage("NULL_TMP_DIR"));
        }
        return pgxConfig;
    }

    /**
     * Not synchronized itself, but up() is, so the answer reflects a consistent view of exec.
     */
    public PgxFuture<Boolean> isRunning() {
        return runOnCallerThread(this::up);
    }

    /**
     * Starts an attempt at shutting down PGX gracefully.
     *
     * <ul>
     *   <li> Active tasks are waited for, at most for the given timeout.
     *   <li> If the server does not shut down in time, the returned future completes with {@code false}.
     *   <li> Otherwise the server loop is stopped, resources are cleaned up and the future completes
     *     with {@code true}.
     * </ul>
     */
    public synchronized PgxFuture<Boolean> shutdown(long timeout, TimeUnit unit) {
        // When the server does not finish its tasks in time, this returns false without touching
        // exec, so the engine stays running and the call can be retried. After a successful server
        // shutdown, the remaining steps and reset always run.
        return runOnCallerThread(() -> {
            throwIfNotRunning();
            assert server != null;
            assert exec != null;
            LOG.info(">>> shut down request received. Wait for active tasks to complete.");

            // orElse(false) treats an absent result from logShutdown as a failed shutdown.
            boolean serverShutdownSuccessful = Server.logShutdown("server", () -> server.shutdown(timeout, unit))
                    .orElse(false);
            if (!serverShutdownSuccessful) {
                LOG.info(">>> engine shut down timed out");
                return false;
            }

            try {
                // ExecutorService.shutdownNow interrupts the thread running the server loop; the
                // wait below gives the loop the same timeout to end.
                Server.logShutdown("exec", exec::shutdownNow);
                boolean serverLoopStopSuccessful = Server.logShutdown("waiting for server loop to stop",
                        () -> server.waitForShutdown(timeout, unit)).orElse(false);
                // Cleanup continues even when the loop did not stop, since the engine is going
                // down either way.
                if (!serverLoopStopSuccessful) {
                    LOG.warn("couldn't stop server loop in time. cleanup might leave system in inconsistent state");
                }
                Server.logShutdown("server.cleanup", (RunnableWithException) server::cleanup);
                Server.logShutdown("runtime", (RunnableWithException) PgxRuntime::shutdown);
                return true;
            } finally {
                // reset runs in finally, so the engine is marked down even if server cleanup or
                // runtime shutdown throws.
                Server.logShutdown("reset", (RunnableWithException) this::reset);
            }
        });
    }

    /**
     * This method will execute an immediate shutdown with a
     * {@value #SHUTDOWN_GRACE_PERIOD_SECS} seconds grace period,
     * meaning that currently running tasks have that many seconds to complete.
     * The returned future will be completed exceptionally if the grace period
     * is exceeded.
     *
     * @return A future representing the completion state of the shutdown
     */
    public synchronized PgxFuture<Void> shutdownNow() {
        // A false result is turned into a PgxShutdownException thrown inside thenAccept, so the
        // returned future fails, as the javadoc describes.
        return shutdown(SHUTDOWN_GRACE_PERIOD_SECS, TimeUnit.SECONDS).thenAccept((shutdownSuccessful) -> {
            if (!shutdownSuccessful) {
                LOG.debug("shutdownNow timed out");
                logThreadStackDump();
                throw new PgxShutdownException(ErrorMessages.getMessage("SHUTDOWN_GRACE_PERIOD_TIMED_OUT"));
            }
        });
    }

    /**
     * Release builds dump only at TRACE, other builds at DEBUG. The level is checked once so that
     * the stack traces of all threads are collected only when they will actually be printed.
     */
    private void logThreadStackDump() {
        BooleanSupplier loggingLevelCheck;
        LogLevelPrinter logLevelPrinter;
        if (StaticConfig.get().isRelease()) {
            loggingLevelCheck = LOG::isTraceEnabled;
            logLevelPrinter = LOG::trace;
        } else {
            loggingLevelCheck = LOG::isDebugEnabled;
            logLevelPrinter = LOG::debug;
        }
        if (loggingLevelCheck.getAsBoolean()) {
            // Each thread is printed as its name, then one indented line per frame, then an empty
            // line as a separator.
            Thread.getAllStackTraces().forEach(
                    (thread, stackTraceElements) -> {
                        logLevelPrinter.log("Thread: {}", thread.getName());
                        Stream.of(stackTraceElements).forEach(
                                stackTraceElement -> logLevelPrinter.log("    {}", stackTraceElement));
                        logLevelPrinter.log("");
                    });
        }
    }

    @Deprecated
    public synchronized PgxFuture<GraphConfig> lookupPreloadedGraph(final String name) {
        // Yields null for a name that no preload recorded, including graphs added later through
        // addPinnedGraph.
        return throwIfNotRunningAsync().thenApply((arg) -> preloadedGraphs.get(name));
    }

    public synchronized PgxFuture<Collection<SessionInfo>> getSessionInfos() {
        // thenCompose makes the returned future complete only when the enqueued admin task has
        // finished; the sessions are read inside that task, on the server side.
        return throwIfNotRunningAsync().thenCompose((arg -> Server.enqueue(
                new AdminTask<Collection<SessionInfo>>(TaskType.ADMIN_GET_SESSION_INFOS) {
                    @Override
                    public Collection<SessionInfo> doCall() throws Exception {
                        Collection<Session> sessions = server.getSessions();
                        Collection<SessionInfo> infos = new ArrayList<>(sessions.size());
                        for (Session session : sessions) {
                            infos.add(SessionInfoBuilder.build(session, server.getInstanceManager()));
                        }
                        return infos;
                    }
                }
        )));
    }

    public synchronized PgxFuture<SessionInfo> getSessionInfo(final String sessionId) {
        return throwIfNotRunningAsync().thenCompose((arg -> Server.enqueue(
                new AdminTask<SessionInfo>(TaskType.ADMIN_GET_SESSION_INFO) {
                    @Override
                    public SessionInfo doCall() throws Exception {
                        // An unknown id throws RejectedExecutionException inside doCall, so the
                        // returned future fails with it.
                        Session session = findSession(sessionId);
                        return SessionInfoBuilder.build(session, server.getInstanceManager());
                    }

                }
        )));
    }

    public synchronized PgxFuture<Collection<GraphInfo>> getGraphInfos() {
        return throwIfNotRunningAsync().thenCompose((arg -> {
            return Server.enqueue(
                    new AdminTask<Collection<GraphInfo>>(TaskType.ADMIN_GET_GRAPH_INFOS) {

                        @Override
                        public Collection<GraphInfo> doCall() throws Exception {
                            // Loaded persistent graphs come first in the result, followed by each
                            // session's loaded graphs that are not read-only; read-only session
                            // graphs are skipped.
                            Collection<GraphInfo> sharedInfos = new LinkedList<>();
                            for (PersistentGraph graph : server.getInstanceManager().getPersistentGraphs()) {
                                if (graph.isLoaded()) {
                                    sharedInfos.add(GraphInfoBuilder.build(graph));
                                }
                            }
                            Collection<GraphInfo> privateInfos = new LinkedList<>();
                            for (Session session : server.getSessions()) {
                                for (ShareableGraph graph : server.getInstanceManager().getSessionGraphs(session)) {
                                    if (!graph.isReadOnly() && graph.isLoaded()) {
                                        privateInfos.add(GraphInfoBuilder.build(graph));
                                    }
                                }
                            }
                            Collection<GraphInfo> infos = new LinkedList<>();
                            infos.addAll(sharedInfos);
                            infos.addAll(privateInfos);
                            return infos;
                        }
                    });
        }));
    }

    public synchronized PgxFuture<GraphInfo> getGraphInfo(final String graphName) {
        return throwIfNotRunningAsync().thenCompose((arg -> Server.enqueue(
                new AdminTask<GraphInfo>(TaskType.ADMIN_GET_GRAPH_INFO) {

                    @Override
                    public GraphInfo doCall() throws Exception {
                        // Looks only at persistent graphs; a missing name fails the future with
                        // IllegalArgumentException.
                        PersistentGraph graph = server.getInstanceManager().getPersistentGraph(graphName);
                        if (graph != null) {
                            return GraphInfoBuilder.build(graph);
                        } else {
                            throw new IllegalArgumentException(
                                    ErrorMessages.getMessage("PERSISTENT_GRAPH_NOT_FOUND", graphName));
                        }
                    }
                }
        )));
    }

    public PgxFuture<GraphInfo> getGraphInfo(final String sessionId, final String graphName) {
        return throwIfNotRunningAsync().thenCompose((arg -> Server.enqueue(
                new AdminTask<GraphInfo>(TaskType.ADMIN_GET_GRAPH_INFO) {

                    @Override
                    public GraphInfo doCall() throws Exception {
                        Session session = findSession(sessionId);
                        // The name is resolved within the given session, and an unknown session
                        // fails through findSession.
                        ShareableGraph graph = server.getInstanceManager().getGraph(session, graphName);
                        if (graph != null) {
                            if (!graph.isReadOnly()) {
                                return GraphInfoBuilder.build(graph);
                            } else {
                                // A read-only session graph is reported through its persistent
                                // graph, but under the session-side name. For example, a session
                                // graph g2 backed by persistent graph g is reported as g2.
                                GraphInfo info = GraphInfoBuilder.build(graph.getPersistentGraph());
                                info.graphName = graphName; // disambiguate private snapshot
                                return info;
                            }

                        } else {
                            throw new IllegalArgumentException(
                                    "no private graph named " + graphName + " found for session " + sessionId);
                        }

                    }
                }
        )));
    }

    /**
     * Returns the PGX configuration values that are not defaults as Java Map of keys and values.
     *
     * @return a map containing the PGX configuration
     */
    public PgxFuture<Map<PgxConfig.Field, Object>> getPgxConfig() {
        // Only values that differ from the defaults are returned, so an engine started with an
        // empty config yields an empty map.
        return throwIfNotRunningAsync().thenApply((arg -> {
            assert pgxConfig != null;
            return pgxConfig.getValuesWithoutDefaults();
        }));
    }

    /**
     * Returns the PGX configuration as {@link PgxConfig PgxConfig object}.
     */
    public PgxFuture<PgxConfig> getPgxConfigObject() {
        // Returns the live config object that resizePool writes into, not a snapshot.
        return throwIfNotRunningAsync().thenApply((arg -> {
            assert pgxConfig != null;
            return pgxConfig;
        }));
    }

    public synchronized PgxFuture<MemoryInfo> getMemoryInfo() {
        // Builds on the calling thread instead of being enqueued as an admin task.
        return throwIfNotRunningAsync().thenApply(arg -> injector.getInstance(MemoryInfoBuilder.class).build());
    }

    public synchronized PgxFuture<PoolInfo> getThreadPoolInfo(final PoolType type) {
        return throwIfNotRunningAsync().thenCompose((arg -> Server.enqueue(
                new AdminTask<PoolInfo>(TaskType.ADMIN_GET_POOL_INFO) {
                    @Override
                    public PoolInfo doCall() throws Exception {
                        // The pool is looked up and described inside the admin task, on the server
                        // side.
                        PgxPool pool = server.getExecutionManager().getPool(type);
                        return injector.getInstance(PoolInfoBuilder.class).build(pool);
                    }
                }
        )));
    }

    public PgxFuture<JsonNode> getServerState() {
        return throwIfNotRunningAsync().thenCompose((arg -> Server.enqueue(
                new AdminTask<JsonNode>(TaskType.ADMIN_GET_SERVER_STATE) {
                    @Override
                    public JsonNode doCall() throws Exception {
                        return injector.getInstance(ServerStateInfoBuilder.class).build();
                    }
                }
        )));
    }

    /**
     * Adds and preloads the graph described by {@code cfg} to the repository
     * (this is functionally the same as setting
     * {@link PgxConfig.Field#GRAPHS} in the
     * config file prior to starting the engine).
     */
    public synchronized PgxFuture<Void> addPinnedGraph(GraphConfig cfg) {
        // The graph is preloaded through the server but not recorded in preloadedGraphs.
        return throwIfNotRunningAsync().thenCompose((arg -> server.preload(cfg)));
    }

    /**
     * Not supported: the returned future is always completed exceptionally with an
     * {@link UnsupportedOperationException}.
     */
    public synchronized PgxFuture<Void> demotePinnedGraph(GraphConfig cfg) {
        return PgxFuture.exceptionallyCompletedFuture(new UnsupportedOperationException());
    }

    /**
     * Destroys the session specified through {@code sessionId}.
     * <p>
     * If the session has a task currently executing, it is canceled, which may
     * lead to undefined behavior in that task.
     */
    public synchronized PgxFuture<Void> killSession(String sessionId) {

        // An unknown session throws from findSession, which fails the returned future.
        return throwIfNotRunningAsync().thenCompose((arg -> {
            Session session = findSession(sessionId);
            // Locking the session keeps the state check and the read of the current task
            // consistent; cancel(true) may interrupt a running task before the session is
            // destroyed.
            synchronized (session) {
                if (session.getState() == TaskQueue.State.SUBMITTED) {
                    Task<?> currentTask = session.getCurrentTask();
                    assert currentTask != null;
                    LOG.debug("killSession: session has a task currently executing -> cancel " + currentTask);
                    currentTask.cancel(true);
                }
            }
            return server.destroySession(sessionId);
        }));
    }

    /**
     * Expects the engine to be up; callers check that first. Throws RejectedExecutionException for
     * an unknown id instead of returning null.
     */
    private Session findSession(String sessionId) {
        assert up();
        Session session = server.getSession(sessionId);
        if (session == null) {
            throw new RejectedExecutionException(ErrorMessages.getMessage("SESSION_NOT_FOUND", sessionId));
        }
        return session;
    }

    public synchronized PgxFuture<Void> resizePool(final PoolType poolType, final int parallelism) {
        // Only these three pools map to a scheduler config field and a resize task type; any other
        // type yields a failed future without checking whether the engine runs.
        switch (poolType) {
            case ANALYSIS_POOL: {
                return resizePool(poolType, parallelism, BasicSchedulerConfig.Field.NUM_WORKERS_ANALYSIS,
                        TaskType.ADMIN_RESIZE_ANALYSIS_POOL);
            }
            case FAST_TRACK_ANALYSIS_POOL: {
                return resizePool(poolType, parallelism, BasicSchedulerConfig.Field.NUM_WORKERS_FAST_TRACK_ANALYSIS,
                        TaskType.ADMIN_RESIZE_FAST_TRACK_ANALYSIS_POOL);
            }
            case IO_POOL:
                return resizePool(poolType, parallelism, BasicSchedulerConfig.Field.NUM_WORKERS_IO,
                        TaskType.ADMIN_RESIZE_IO_POOL);
            default:
                return PgxFuture
                        .exceptionallyCompletedFuture(new UnsupportedOperationException("cannot resize " + poolType));
        }
    }

    private synchronized PgxFuture<Void> resizePool(final PoolType poolType, final int parallelism,
            BasicSchedulerConfig.Field field, TaskType taskType) {
        return throwIfNotRunningAsync().thenCompose((arg -> {
            // Under the enterprise scheduler, logOrThrow either logs or throws; if it only logs,
            // the resize below still goes ahead.
            if (pgxConfig.getScheduler() == SchedulerStrategy.ENTERPRISE_SCHEDULER) {
                injector.getInstance(ErrorMessages.OptionalExceptionThrower.class)
                        .logOrThrow("RTS_DOES_NOT_SUPPORT_RESIZING_OF_POOLS");
            }

            final ExecutionManager executionManager = server.getExecutionManager();
            final PgxPool pool = executionManager.getPool(poolType);
            return Server.enqueue(new AdminTask<Void>(taskType) {

                @Override
                public boolean isReady() {
                    // The task is ready only while the pool is idle, so resizing never happens
                    // under running work.
                    return !pool.isBusy();
                }

                @Override
                public Void doCall() throws Exception {
                    assert Server.inSync();
                    LOG.debug("resizePool");
                    executionManager.resizePool(poolType, parallelism);
                    // The new worker count is written back into the live config, so getPgxConfig
                    // reports the resized value afterwards.
                    pgxConfig.getBasicSchedulerConfig().getValues().put(field, parallelism);
                    return null;
                }

            });
        }));
    }

    /**
     * Listeners can be changed only while the engine is down; a running server keeps the set it
     * started with.
     */
    public synchronized void addLoaderListener(GraphBuilderListener listener) {
        throwIfRunning();
        loaderListeners.add(listener);
    }

    public synchronized boolean removeLoaderListener(GraphBuilderListener listener) {
        throwIfRunning();
        return loaderListeners.remove(listener);
    }

    public synchronized void addTaskListener(TaskListener listener) {
        throwIfRunning();
        taskListeners.add(listener);
    }

    public synchronized boolean removeTaskListener(TaskListener listener) {
        throwIfRunning();
        return taskListeners.remove(listener);
    }

    /**
     * A null session id stores into the admin map, which works even while the engine is down. Any
     * other id requires a running engine and an existing session.
     */
    public synchronized void addUserData(final String sessionId, final String key, Object data) {
        if (sessionId == null) {
            adminUserData.put(key, data);
        } else {
            throwIfNotRunning();
            Session session = findSession(sessionId);
            session.getCache().addUserData(key, data);
        }
    }

    /**
     * Mirrors addUserData: a null session reads the admin map, an unknown key yields whatever the
     * map returns for it.
     */
    public synchronized Object getUserData(final String sessionId, final String key) {
        if (sessionId == null) {
            return adminUserData.get(key);
        } else {
            throwIfNotRunning();
            Session session = findSession(sessionId);
            return session.getCache().getUserData(key);
        }
    }

    /**
     * exec is non-null exactly between a successful executor creation in start and the next reset.
     */
    private synchronized boolean up() {
        return exec != null;
    }

    private synchronized boolean down() {
        return !up();
    }

    /**
     * Public but not synchronized itself; down() takes the lock for the read.
     */
    public void throwIfNotRunning() {
        if (down()) {
            throw new IllegalStateException(ErrorMessages.getMessage("ENGINE_NOT_RUNNING"));
        }
    }

    /**
     * The check runs through runOnCallerThread, and its exception is handed on through the
     * returned future, so the thenApply and thenCompose stages chained by callers do not run when
     * the engine is down.
     */
    public PgxFuture<Void> throwIfNotRunningAsync() {
        return runOnCallerThread(() -> {
            throwIfNotRunning();
            return null;
        });
    }

    /**
     * Used by the listener methods so that the lists are changed only while no server is running.
     */
    private void throwIfRunning() {
        if (up()) {
            throw new IllegalStateException(ErrorMessages.getMessage("ENGINE_STILL_RUNNING"));
        }
    }

    /**
     * Deleting the temp directory is best effort: a failure is logged and not thrown, and the
     * fields are nulled either way. adminUserData and shutdownHook are intentionally kept.
     */
    private void reset() {
        if (tmpDir != null && tmpDir.exists()) {
            String msg = "deleting tmp dir " + tmpDir.getAbsolutePath() + ": ";
            try {
                FileUtils.deleteDirectory(tmpDir);
                LOG.debug(msg + "success");
            } catch (IOException e) {
                LOG.error(msg + "failed", e);
            }
        }

        tmpDir = null;
        injector = null;
        pgxConfig = null;
        server = null;
        exec = null;
        taskListeners.clear();
        loaderListeners.clear();
        preloadedGraphs.clear();

        // Compilers.cleanup runs on every reset, including after a failed start.
        Compilers.cleanup();
    }

    /**
     * Both the check and the call run under the Ctrl lock, so two callers cannot both see the
     * engine down and start it twice.
     */
    public synchronized void startImplicitlyIfNotRunning() throws ExecutionException, InterruptedException {
        // start if we are not running
        if (down()) {
            start();
        }
    }
}
