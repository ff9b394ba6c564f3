/*
 * Drives the process-wide Ctrl from Ctrl.get() directly, starting it with JSON config strings and
 * shutting it down after each test so every test sees a freshly started engine. Tests start the
 * engine, open a Core through newCore and a session on it. They then check what the control
 * reports about versions, preloaded and pinned graphs, sessions, configuration, memory and thread
 * pools. Listeners registered before start count finished tasks and loaded graphs. The
 * parameterized test repeats a graph load and some topology reads on each of the two schedulers.
 */
package oracle.pgx.engine.jobs;

import static oracle.pgx.engine.jobs.JobTestBase.get;
import static oracle.pgx.engine.jobs.JobTestBase.newCore;
import static oracle.pgx.engine.jobs.JobTestBase.writeGraph;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import oracle.pgx.api.EmbeddedApiProvider;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.IdType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.VersionConfig;
import oracle.pgx.engine.admin.Ctrl;
import oracle.pgx.engine.admin.TaskListener;
import oracle.pgx.engine.exec.Task;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs 1 and 2 (start, stop, inspect and steer the engine) and tasks on both schedulers. */
class EngineJobsTest {

    /**
     * One control shared by all tests, so its state carries across them unless it is stopped.
     */
    private final Ctrl ctrl = Ctrl.get();

    @TempDir
    Path dir;

    /**
     * Stops the shared engine after each test if it is still running, so the next start does not
     * fail the way a second start does in startPreloadAndStop.
     */
    @AfterEach
    void stop() throws Exception {
        ctrl.shutdownNowIfRunning().get();
    }

    @Test
    void startPreloadAndStop() throws Exception {
        // Writes pre.json into dir; the config it returns must equal what the engine keeps for the
        // preloaded name.
        GraphConfig cfg = writeGraph(dir, "pre", "");
        // preload_graphs loads pre.json at start and publishes it as pre, so a new session can
        // fetch it by name.
        ctrl.start("{\"preload_graphs\": [{\"path\": \"" + dir.resolve("pre.json") + "\", \"name\": \"pre\","
                + " \"publish\": true}]}").get();
        assertTrue(get(ctrl.isRunning()));
        assertEquals(VersionConfig.VERSION, get(ctrl.getVersion()));
        assertEquals(VersionConfig.VERSION, get(ctrl.getExtendedVersion()).getReleaseVersion());
        assertEquals(cfg, get(ctrl.lookupPreloadedGraph("pre")));
        Core core = newCore();
        String session = get(core.createSession("t", null, null, null, null));
        assertEquals(4, get(core.getGraphResult(session, "pre", false)).getMetaData().getNumVertices());
        // A second start while the engine is running fails.
        assertThrows(ExecutionException.class, () -> ctrl.start("{}").get());
        // Graceful shutdown waits up to 30 seconds and reports true once it has finished.
        assertTrue(get(ctrl.shutdown(30, TimeUnit.SECONDS)));
        assertFalse(get(ctrl.isRunning()));

        // implicit start with the default config
        EmbeddedApiProvider provider = new EmbeddedApiProvider();
        // createControl hands back the same singleton.
        assertSame(ctrl, get(provider.createControl(new ClientConfig(Map.of()))));
        Core implicit = newCore();
        // After newCore the engine runs again, and the core it returns is the very object
        // ctrl.getServer() holds.
        assertSame(ctrl.getServer(), implicit);
        assertTrue(get(ctrl.isRunning()));
        assertTrue(get(implicit.getGraphs(get(implicit.createSession("t", null, null, null, null)))).isEmpty());
        // With no explicit settings, the reported config map is empty.
        assertTrue(get(ctrl.getPgxConfig()).isEmpty());
        get(ctrl.shutdownNow());
        assertFalse(get(ctrl.isRunning()));
    }

    @Test
    void inspectAndSteer() throws Exception {
        // Counters filled by the listener callbacks; both listeners are added before start so they
        // see the load below.
        AtomicInteger done = new AtomicInteger();
        AtomicInteger loaded = new AtomicInteger();
        ctrl.addTaskListener(new TaskListener() {
            public void onEnqueued(Task<?> task) {
            }

            public void onSubmitted(Task<?> task) {
            }

            public void onDone(Task<?> task) {
                done.incrementAndGet();
            }
        });
        ctrl.addLoaderListener(new GraphBuilderListener() {
            public void graphLoaded(GraphConfig config, GmGraphWithProperties graph) {
                loaded.incrementAndGet();
            }
        });
        // max_active_sessions 5 is read back below through both config views.
        ctrl.start("{\"max_active_sessions\": 5}").get();
        Core core = newCore();
        String session = get(core.createSession("admin-test", null, null, null, null));
        Graph graph = get(core.loadGraphWithProperties(session, writeGraph(dir, "g", ""), "mine"));
        // The loader listener saw exactly one graph load, and at least one task reached onDone.
        assertEquals(1, loaded.get());
        assertTrue(done.get() > 0);

        // The session's source is the name given to createSession.
        assertEquals("admin-test", get(ctrl.getSessionInfo(session)).source);
        // This session is the only one listed.
        assertEquals(List.of(session), get(ctrl.getSessionInfos()).stream().map(s -> s.sessionId)
                .collect(Collectors.toList()));
        GraphInfo info = get(ctrl.getGraphInfo(session, graph.getName()));
        assertEquals(4, info.numNodes);
        assertEquals(4, info.numEdges);
        assertTrue(get(ctrl.getGraphInfos()).stream().anyMatch(i -> i.numEdges == 4));
        assertEquals(5, get(ctrl.getPgxConfig()).get(PgxConfig.Field.MAX_ACTIVE_SESSIONS));
        assertEquals(5, get(ctrl.getPgxConfigObject()).getMaxActiveSessions());
        assertTrue(get(ctrl.getMemoryInfo()).maxOnHeapMemory > 0);
        assertNotNull(get(ctrl.getServerState()));
        get(ctrl.resizePool(PoolType.ANALYSIS_POOL, 2));
        assertEquals(2, get(ctrl.getThreadPoolInfo(PoolType.ANALYSIS_POOL)).parallelism);

        // User data stored per session under a key is read back unchanged.
        ctrl.addUserData(session, "k", 42);
        assertEquals(42, ctrl.getUserData(session, "k"));
        GraphConfig pinned = writeGraph(dir, "pinned", "");
        get(ctrl.addPinnedGraph(pinned));
        // A pinned graph is found among the graph infos by its pinned flag and can be looked up by
        // name without a session id.
        GraphInfo pinnedInfo = get(ctrl.getGraphInfos()).stream().filter(i -> i.pinned).findFirst().orElseThrow();
        assertEquals(pinned, pinnedInfo.config);
        assertEquals(4, get(ctrl.getGraphInfo(pinnedInfo.graphName)).numNodes);

        get(ctrl.killSession(session));
        // Killing the session removes it from the session infos, and later calls with its id fail.
        assertTrue(get(ctrl.getSessionInfos()).isEmpty());
        assertThrows(ExecutionException.class, () -> get(core.getGraphs(session)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"basic_scheduler", "enterprise_scheduler"})
    void tasksCompleteOnEitherScheduler(String scheduler) throws Exception {
        ctrl.start("{\"scheduler\": \"" + scheduler + "\"}").get();
        // The scheduler enum's name, lower-cased, matches the string given in the config.
        assertEquals(scheduler, get(ctrl.getPgxConfigObject()).getScheduler().name().toLowerCase());
        Core core = newCore();
        String session = get(core.createSession("t", null, null, null, null));
        Graph graph = get(core.loadGraphWithProperties(session, writeGraph(dir, "g", ""), null));
        assertEquals(4, graph.getMetaData().getNumEdges());
        // Vertex 1 has 2 outgoing edges.
        assertEquals(2L, get(core.getEdgeCount(session, graph.getName(), 1L, Direction.OUTGOING)));
        Iterable<Object> neighbors = get(core.getNeighbors(session, graph.getName(), 3L, Direction.INCOMING,
                IdType.LONG)).getRight();
        // Incoming neighbors of vertex 3 are 1 and 2; they are sorted first because their order is
        // not fixed.
        assertEquals(List.of(1L, 2L), sorted(neighbors));
    }

    /**
     * Copies the values into a list and sorts it by natural order (a null comparator), so the
     * values must be mutually Comparable or sort throws ClassCastException.
     */
    static List<Object> sorted(Iterable<Object> values) {
        List<Object> list = new java.util.ArrayList<>();
        values.forEach(list::add);
        list.sort(null);
        return list;
    }
}
