package oracle.pgx.engine.jobs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.EmbeddedApiProvider;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.internal.Core;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphConfigFactory;
import oracle.pgx.engine.admin.Ctrl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the engine once per test class as a caller does (Ctrl with a JSON config, a Core from
 * EmbeddedApiProvider), opens a session and loads the sample graph from files written here:
 * Ann(1) -knows-> Bob(2) -knows-> Cid(3) -livesIn-> Oslo(4), and Ann -knows-> Cid; vertex
 * properties name and age, edge property weight (1, 2, 1 and 5).
 */
abstract class JobTestBase {

    static final String ENGINE_CONFIG = "{\"graph_algorithm_language\": \"java\", \"allow_user_auto_refresh\": true, \"strict_mode\": false}";

    @TempDir
    static Path dir;
    static Core core;
    static String session;
    static GraphConfig config;
    static String graph;

    @BeforeAll
    static void startEngine() throws Exception {
        Ctrl.get().start(ENGINE_CONFIG).get();
        core = newCore();
        session = get(core.createSession("jobs", null, null, null, null));
        config = writeGraph(dir, "sample", "");
        graph = get(core.loadGraphWithProperties(session, config, null)).getName();
    }

    @AfterAll
    static void stopEngine() throws Exception {
        Ctrl.get().shutdownNowIfRunning().get();
    }

    static Core newCore() throws Exception {
        return get(new EmbeddedApiProvider().createCore(new ClientConfig(Map.of(ClientConfig.Field.BASE_URL,
                Pgx.EMBEDDED_URL))));
    }

    /** Writes the sample graph files and its config (with the given extra config keys); returns the config. */
    static GraphConfig writeGraph(Path dir, String name, String extraKeys) throws IOException {
        Files.writeString(dir.resolve(name + "-v.csv"), "1,Person,Ann,30\n2,Person,Bob,40\n3,Person,Cid,50\n4,City,Oslo,0\n");
        Files.writeString(dir.resolve(name + "-e.csv"), "1,2,knows,1.0\n2,3,knows,2.0\n1,3,knows,5.0\n3,4,livesIn,1.0\n");
        Path json = dir.resolve(name + ".json");
        Files.writeString(json, "{\"name\": \"" + name + "\", \"format\": \"csv\", \"vertex_uris\": [\"" + name
                + "-v.csv\"], \"edge_uris\": [\"" + name + "-e.csv\"], \"vertex_props\": [{\"name\": \"name\","
                + " \"type\": \"string\"}, {\"name\": \"age\", \"type\": \"integer\"}], \"edge_props\": [{\"name\":"
                + " \"weight\", \"type\": \"double\"}], \"loading\": {\"load_vertex_labels\": true,"
                + " \"load_edge_label\": true" + extraKeys + "}}");
        return GraphConfigFactory.forAnyFormat().fromPath(json.toString());
    }

    static <T> T get(Future<T> future) throws Exception {
        return future.get(60, TimeUnit.SECONDS);
    }
}
