/*
 * Checks session, graph and property jobs on the shared engine, core, session and four-vertex
 * graph from JobTestBase. Graph files written into dir by writeGraph are loaded, then changed by
 * appending edge lines with addEdge. They are then refreshed by hand or automatically and compared
 * across snapshots. Two tests require that, after a failed reread, a query on the graph still
 * finishes within 10 seconds. One test replaces the shared engine with an enterprise-scheduler
 * engine and restarts the shared one in finally, so later tests still find a running engine.
 */
package oracle.pgx.engine.jobs;

import static oracle.pgx.engine.jobs.EngineJobsTest.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import oracle.pgx.api.GraphMetaData;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.Properties;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.PropertyValue;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphConfigFactory;
import oracle.pgx.config.UpdateConsistencyModel;
import oracle.pgx.engine.admin.Ctrl;
import oracle.pgx.loaders.location.GraphLocation;

import org.junit.jupiter.api.Test;

/** Jobs 3 to 7: sessions, loading and storing graphs, snapshots, topology, properties and labels. */
class GraphJobsTest extends JobTestBase {

    @Test
    void sessionsAndTheirEnvironment() throws Exception {
        // After the source come 1 and 300 in seconds: 300 shows up as a 300_000 ms task time-out,
        // and 1 is the idle time-out the loop below waits on.
        String s = get(core.createSession("env", 1L, 300L, TimeUnit.SECONDS, null));
        ExecutionEnvironmentField model = ExecutionEnvironmentField.UPDATE_CONSISTENCY_MODEL;
        // A new session starts with ALLOW_INCONSISTENCIES; after the update the getter returns
        // CANCEL_TASKS.
        assertEquals(UpdateConsistencyModel.ALLOW_INCONSISTENCIES, get(core.getExecutionEnvironment(s, null, model)));
        get(core.updateExecutionEnvironment(s, null, model, UpdateConsistencyModel.CANCEL_TASKS));
        assertEquals(UpdateConsistencyModel.CANCEL_TASKS, get(core.getExecutionEnvironment(s, null, model)));
        assertEquals(300_000L, get(Ctrl.get().getSessionInfo(s)).taskTimeoutMs);
        // an idle session goes away after one to two idle time-outs
        for (int i = 0; i < 50 && Ctrl.get().getSessionInfos().get().stream().anyMatch(i2 -> i2.sessionId.equals(s)); i++) {
            // Polls up to 50 times at 100 ms, 5 s in all, until the session is gone from the
            // session infos.
            Thread.sleep(100);
        }
        // Whether or not the loop ran out, the session must no longer answer.
        assertThrows(ExecutionException.class, () -> get(core.getGraphs(s)));

        // a task running past the task time-out is cancelled
        String t = get(core.createSession("slow", null, 8L, TimeUnit.SECONDS, null));
        // Compiles an analysis that sleeps for the given milliseconds; 30_000 is well past this
        // session's 8-second task time-out.
        CompilationResult sleep = get(core.createAnalysis(t, "public class Sleep { public Sleep() {}"
                + " public Sleep(oracle.pgx.runtime.TaskContext c) {}"
                + " public void sleep(oracle.pgx.runtime.GmGraphWithProperties g, long ms) throws InterruptedException {"
                + " Thread.sleep(ms); } }", false, List.of(), false, false));
        String g = get(core.loadGraphWithProperties(t, config, null)).getName();
        // Catches any Exception because the cancellation may arrive directly from get or wrapped
        // as the cause, both of which the next assertion allows.
        Exception cancelled = assertThrows(Exception.class, () -> get(core.runAnalysis(t, sleep.getMetaData().getId(),
                new Argument[] {new Argument(ArgumentType.GRAPH, g), new Argument(ArgumentType.LONG_IN, 30_000L)},
                Void.class, null)));
        assertTrue(cancelled instanceof CancellationException || cancelled.getCause() instanceof CancellationException,
                cancelled.toString());
        get(core.destroySession(t));
        // After destroySession its id no longer resolves.
        assertThrows(ExecutionException.class, () -> get(core.getGraphs(t)));
    }

    @Test
    void sessionThreadCapReachesEveryAnalysisOnTheEnterpriseScheduler() throws Exception {
        // Replaces the shared engine with one configured for this test.
        stopEngine();
        try {
            Ctrl.get().start("{\"scheduler\": \"enterprise_scheduler\", \"parallelism\": 4,"
                    + " \"graph_algorithm_language\": \"java\"}").get();
            // A local core for the restarted engine, shadowing the inherited one.
            Core core = newCore();
            String s = get(core.createSession("capped", null, null, null, null));
            get(core.updateExecutionEnvironment(s, PoolType.ANALYSIS_POOL, ExecutionEnvironmentField.MAX_THREADS, 1));
            // The analysis returns the parallelism from its TaskContext, which shows the cap each
            // run actually received.
            String id = get(core.createAnalysis(s, "public class Threads { private final oracle.pgx.runtime.TaskContext"
                    + " ctx; public Threads() { this(null); } public Threads(oracle.pgx.runtime.TaskContext ctx) { this.ctx = ctx; }"
                    + " public int threads(oracle.pgx.runtime.GmGraphWithProperties g) { return ctx.getParallelism(); } }",
                    false, List.of(), false, false)).getMetaData().getId();
            String g = get(core.loadGraphWithProperties(s, config, null)).getName();
            // 200 runs, so a cap that is missed only some of the time still fails, with the run
            // index in the message.
            for (int i = 0; i < 200; i++) {
                assertEquals(1, get(core.runAnalysis(s, id, new Argument[] {new Argument(ArgumentType.GRAPH, g)},
                        Integer.class, null)).getReturnValue(), "run " + i);
            }
        } finally {
            // Stopping and restarting in finally gives later tests their engine back even when an
            // assertion fails.
            stopEngine();
            startEngine();
        }
    }

    @Test
    void loadLookUpRenamePublishDestroy() throws Exception {
        // Loading under the name copy gives 4 edges and the name and age vertex properties.
        Graph copy = get(core.loadGraphWithProperties(session, config, "copy"));
        assertEquals("copy", copy.getName());
        assertEquals(Set.of("name", "age"), copy.getVertexProperties().keySet());
        assertEquals(4, copy.getMetaData().getNumEdges());
        get(core.cloneGraph(session, "copy", Properties.ALL, Properties.ALL, "writable"));
        get(core.renameGraph(session, "writable", "renamed"));
        // writable is gone after the rename, while copy remains alongside renamed.
        Set<String> names = get(core.getGraphs(session)).stream().map(Graph::getName).collect(Collectors.toSet());
        assertTrue(names.contains("renamed") && names.contains("copy") && !names.contains("writable"));
        assertFalse(get(core.isPublished(session, "renamed")));
        get(core.publish(session, "renamed", List.of("age"), List.of()));
        // Publishing with only age listed publishes the graph while name stays unpublished until
        // publishProperty.
        assertTrue(get(core.isPublished(session, "renamed")));
        String other = get(core.createSession("other", null, null, null, null));
        // A second session finds the published graph by name, with its 4 vertices.
        assertEquals(4, get(core.getGraphResult(other, "renamed", false)).getMetaData().getNumVertices());
        assertTrue(get(core.isPropertyPublished(session, "renamed", "age", EntityType.VERTEX)));
        assertFalse(get(core.isPropertyPublished(session, "renamed", "name", EntityType.VERTEX)));
        get(core.publishProperty(session, "renamed", "name", EntityType.VERTEX));
        assertTrue(get(core.isPropertyPublished(session, "renamed", "name", EntityType.VERTEX)));
        get(core.destroyGraphWithProperties(session, "copy", false, PgxGraph.Retention.DESTROY_IF_NOT_USED));
        // After the destroy, the lookup with true returns null instead of failing.
        assertNull(get(core.getGraphResult(session, "copy", true)));

        // The labels column is empty in each row; describeGraph infers a config from the two
        // files.
        Files.writeString(dir.resolve("d-v.csv"), "id:long,labels,age:integer\n1,,7\n2,,8\n");
        Files.writeString(dir.resolve("d-e.csv"), "src:long,dst:long,label,w:double\n1,2,x,0.5\n");
        GraphConfig described = get(core.describeGraph(session, new GraphLocation(dir.resolve("d-v.csv").toString(),
                dir.resolve("d-e.csv").toString())));
        Graph d = get(core.loadGraphWithProperties(session, described, null));
        // Only age becomes a vertex property; the id and labels columns do not.
        assertEquals(Set.of("age"), d.getVertexProperties().keySet());
        // Vertex 2 has age 8, from the second data row.
        assertEquals(8, value("age", EntityType.VERTEX, 2L, d.getName()));
    }

    @Test
    void storeSnapshotsAndRefresh() throws Exception {
        // A CSV target with header, age as its only vertex property, and vertex and edge labels
        // loaded.
        GraphConfig target = GraphConfigFactory.forAnyFormat().fromJson("{\"format\": \"csv\", \"header\": true,"
                + " \"vertex_uris\": [\"" + dir.resolve("out-v.csv") + "\"], \"edge_uris\": [\"" + dir.resolve("out-e.csv")
                + "\"], \"vertex_props\": [{\"name\": \"age\", \"type\": \"integer\"}], \"loading\":"
                + " {\"load_vertex_labels\": true, \"load_edge_label\": true}}");
        get(core.storeGraphWithProperties(session, graph, target, false));
        // Reloading the stored files keeps the 4 edges and Cid's age of 50.
        Graph stored = get(core.loadGraphWithProperties(session, target, "stored"));
        assertEquals(4, stored.getMetaData().getNumEdges());
        assertEquals(50, value("age", EntityType.VERTEX, 3L, "stored"));

        GraphConfig snap = writeGraph(dir, "snap", "");
        Graph first = get(core.loadGraphWithProperties(session, snap, null));
        String name = first.getName();
        assertTrue(get(core.isFresh(session, name)));
        // Appending an edge from 4 to 1 to dir/snap-e.csv makes the loaded graph stale.
        addEdge("snap", "4,1,knows,3.0");
        assertFalse(get(core.isFresh(session, name)));
        // refresh rereads the files: 4 + 1 = 5 edges.
        assertEquals(5, get(core.refresh(session, name, false)).getMetaData().getNumEdges());
        Deque<GraphMetaData> snapshots = get(core.getAvailableSnapshots(session, snap));
        // Snapshots are listed newest first: the refreshed 5 edges, then the original 4.
        assertEquals(List.of(5L, 4L), snapshots.stream().map(GraphMetaData::getNumEdges).collect(Collectors.toList()));
        // The first load's creation time stamp selects the older snapshot, both for getSnapshot
        // and for checkout.
        long oldTs = first.getMetaData().getCreationTimestamp();
        assertEquals(4, get(core.getSnapshot(session, name, oldTs)).getNumEdges());
        assertEquals(4, get(core.checkout(session, name, oldTs)).getMetaData().getNumEdges());
        assertTrue(get(core.createListeners(session, snap, true)).getFirst().isEmpty());

        // a refresh whose reread fails no longer leaves the graph updating, which held queries back
        String broken = get(core.loadGraphWithProperties(session, writeGraph(dir, "broken",
                ", \"update_properties_in_place\": true"), null)).getName();
        // The source column x is not a long, so the reread fails and refresh throws.
        addEdge("broken", "x,1,knows,3.0");
        assertThrows(ExecutionException.class, () -> get(core.refresh(session, broken, false)));
        // Must finish within 10 s, which it cannot while the graph stays marked as updating.
        query(broken);
    }

    @Test
    void autoRefresh() throws Exception {
        // auto_refresh with 1-second fetch and update intervals lets the engine pick up file
        // changes on its own.
        GraphConfig auto = writeGraph(dir, "auto", ", \"auto_refresh\": true, \"fetch_interval_sec\": 1,"
                + " \"update_interval_sec\": 1");
        get(core.loadGraphWithProperties(session, auto, null));
        addEdge("auto", "4,1,knows,3.0");
        // Polls up to 100 times at 100 ms for a second snapshot.
        for (int i = 0; i < 100 && get(core.getAvailableSnapshots(session, auto)).size() < 2; i++) {
            Thread.sleep(100);
        }
        // The newest snapshot has the appended fifth edge.
        assertEquals(5, get(core.getAvailableSnapshots(session, auto)).getFirst().getNumEdges());

        // the same for an auto refresh whose reread fails
        String broken = get(core.loadGraphWithProperties(session, writeGraph(dir, "autoBroken", ", \"auto_refresh\": true,"
                + " \"fetch_interval_sec\": 1, \"update_interval_sec\": 1, \"update_properties_in_place\": true"), null))
                .getName();
        // The same bad line as in storeSnapshotsAndRefresh, so each automatic reread fails.
        addEdge("autoBroken", "x,1,knows,3.0");
        // 2.5 s spans more than two 1-second fetch intervals before the query runs.
        Thread.sleep(2500);
        query(broken);
    }

    /** Times out while the graph is marked updating, which holds queries on it back. */
    private static void query(String graphName) throws Exception {
        // get with a limit throws TimeoutException after 10 s, failing the caller; the rows
        // themselves are not used.
        core.queryPgql(session, graphName, "SELECT v.name FROM MATCH (v)", List.of()).get(10, TimeUnit.SECONDS);
    }

    @Test
    void topology() throws Exception {
        // The four vertices have keys 1 to 4.
        Vertex random = (Vertex) get(core.getRandomEntity(session, graph, EntityType.VERTEX));
        assertTrue(Set.of(1L, 2L, 3L, 4L).contains(random.getKey()));
        // With 4 edges, a random edge id must be below 4.
        assertTrue(((Edge) get(core.getRandomEntity(session, graph, EntityType.EDGE))).getId() < 4);
        // Vertex 1's outgoing neighbors are 2 and 3.
        assertEquals(List.of(2L, 3L), sorted(get(core.getNeighbors(session, graph, 1L, Direction.OUTGOING,
                IdType.LONG)).getRight()));
        List<Object> targets = new ArrayList<>();
        get(core.getEdges(session, graph, 1L, Direction.OUTGOING)).getRight().forEachRemaining((Long e) -> {
            // For each outgoing edge of vertex 1, OUTGOING gives the target and INCOMING the
            // source; the lambda cannot throw checked exceptions, so they are rethrown wrapped.
            try {
                targets.add(get(core.getVertexFromEdge(session, graph, e, Direction.OUTGOING)).getKey());
                assertEquals(1L, get(core.getVertexFromEdge(session, graph, e, Direction.INCOMING)).getKey());
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
        });
        assertEquals(List.of(2L, 3L), sorted(targets));
        // Vertex 3 has incoming edges from 1 and 2 and one outgoing edge to 4: 3 with BOTH.
        assertEquals(3L, get(core.getEdgeCount(session, graph, 3L, Direction.BOTH)));
        assertTrue(get(core.exists(session, graph, EntityType.VERTEX, IdType.LONG, 4L)));
        // Key 9 matches no vertex and no edge.
        assertFalse(get(core.exists(session, graph, EntityType.VERTEX, IdType.LONG, 9L)));
        assertFalse(get(core.exists(session, graph, EntityType.EDGE, IdType.LONG, 9L)));
        assertEquals(2L, ((Vertex) get(core.getEntity(session, graph, EntityType.VERTEX, IdType.LONG, 2L))).getKey());
    }

    @Test
    void propertiesAndLabels() throws Exception {
        // A DOUBLE vertex property with dimension 0, unlike the 2 given for vec below.
        Property score = get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.DOUBLE, 0, "score",
                false));
        assertEquals("score", score.getName());
        get(core.fillProperty(session, graph, "score", 1.5, EntityType.VERTEX));
        get(core.setProperty(session, graph, "score", EntityType.VERTEX, Map.<Object, Double>of(2L, 7.0), null));
        // The null default in setProperty left vertex 1 at the filled 1.5; only vertex 2 was set,
        // to 7.0.
        assertEquals(1.5, value("score", EntityType.VERTEX, 1L, graph));
        get(core.cloneProperty(session, graph, "score", EntityType.VERTEX, "copy"));
        get(core.renameProperty(session, graph, "copy", EntityType.VERTEX, "renamed"));
        // The clone carried vertex 2's 7.0 through the rename.
        assertEquals(7.0, value("renamed", EntityType.VERTEX, 2L, graph));
        get(core.destroyProperty(session, graph, "renamed", EntityType.VERTEX, false));
        // Reading a destroyed property fails.
        assertThrows(ExecutionException.class, () -> value("renamed", EntityType.VERTEX, 2L, graph));
        // a vertex property that points at no vertex reads as null
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.VERTEX, 0, "friend", false));
        assertNull(value("friend", EntityType.VERTEX, 1L, graph));

        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.DOUBLE, 2, "vec", false));
        // expand splits vec into one scalar property per component: 2.
        List<Property> parts = get(core.expand(session, graph, "vec", EntityType.VERTEX, "part"));
        assertEquals(2, parts.size());
        get(core.fillProperty(session, graph, parts.get(1).getName(), 3.0, EntityType.VERTEX));
        // combine joins the listed scalar properties back into one vector property of dimension 2.
        Property joined = get(core.combine(session, graph, EntityType.VERTEX,
                parts.stream().map(Property::getName).collect(Collectors.toList()), "joined"));
        assertEquals(2, joined.getDimension());

        // Vertex 4 carries only the City label.
        assertEquals(Set.of("City"), get(core.getVertexLabels(session, graph, 4L)).getLabels());
        // Takes vertex 3's first outgoing edge; its livesIn label and 1.0 weight mark it as the
        // edge to Oslo.
        long toOslo = get(core.getEdges(session, graph, 3L, Direction.OUTGOING)).getRight().nextLong();
        assertEquals("livesIn", get(core.getEdgeLabel(session, graph, toOslo)).getLabel());
        assertEquals(1.0, value("weight", EntityType.EDGE, toOslo, graph));
    }

    /**
     * Reads one property value of the entity with this key from the named graph; ComputeJobsTest
     * imports it statically as well.
     */
    static Object value(String property, EntityType type, Object key, String graphName) throws Exception {
        return get(core.<PropertyValue>getPropertyValue(session, graphName, property, type, key)).getValue();
    }

    private void addEdge(String name, String line) throws Exception {
        Path edges = dir.resolve(name + "-e.csv");
        // Appends the line to the named graph's edge file.
        Files.writeString(edges, line + "\n", StandardOpenOption.APPEND);
        // Moves the file's modification time 5 s ahead of now, so it is later than any time seen
        // when the graph was loaded.
        Files.setLastModifiedTime(edges, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
    }
}
