/*
 * Tests reading and writing delimited text files through GraphIo, TableIo and GraphLoader. Each
 * test writes CSV text into a temporary directory and builds a JSON config pointing at it. It then
 * loads the graph or table and compares the result, mostly as the text lines produced by dump. The
 * cases cover typed headers with defaults, quoting, label and array columns, storing files and
 * describing them back, error positions, delta updates after an edited file, relational tables
 * joined by keys, and a row table stored unchanged. The load and store helpers close their loader
 * or storer through try-with-resources.
 */
package oracle.pgx.loaders.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphConfigFactory;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.loaders.location.GraphLocation;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DelimitedGraphFilesTest {

    /**
     * The header columns carry types. Vertex 2 leaves age and born empty and quotes a name that
     * holds a comma. Vertex 3 has no labels and an empty quoted name. The two score values are
     * separated by ';', as the labels are.
     */
    private static final String VERTICES = "id:long,labels,age:integer,name:string,score:double[2],born:local_date\n"
            + "1,Person;Employee,30,Alice,1.5;2.5,1990-01-02\n"
            + "2,Person,,\"Bob, Jr.\",0;1,\n"
            + "3,,7,\"\",3;4,2000-12-31\n";
    /**
     * File order is 3->1, 1->2, 2->3, 1->3. The last edge has no label, and the empty since values
     * read back as null.
     */
    private static final String EDGES = "src:long,dst:long,label,weight:double,since:timestamp\n"
            + "3,1,knows,2,2021-05-06T07:08:09\n"
            + "1,2,knows,0.5,2020-01-01T10:00\n"
            + "2,3,likes,1.25,\n"
            + "1,3,,3.5,\n";

    @TempDir
    Path dir;

    private GraphConfig config(String vertexFile, String edgeFile) throws IOException {
        return GraphConfigFactory.forAnyFormat().fromJson(json(vertexFile, edgeFile));
    }

    /**
     * Paths are absolute under the temporary directory. Only age has a default, 18, which fills
     * vertex 2's empty age.
     */
    private String json(String vertexFile, String edgeFile) {
        return "{\"name\": \"g\", \"format\": \"csv\", \"header\": true,"
                + " \"vertex_uris\": [\"" + dir.resolve(vertexFile) + "\"], \"edge_uris\": [\"" + dir.resolve(edgeFile) + "\"],"
                + " \"vertex_props\": [{\"name\": \"age\", \"type\": \"integer\", \"default\": 18},"
                + " {\"name\": \"name\", \"type\": \"string\"}, {\"name\": \"score\", \"type\": \"double\", \"dimension\": 2},"
                + " {\"name\": \"born\", \"type\": \"local_date\"}],"
                + " \"edge_props\": [{\"name\": \"weight\", \"type\": \"double\"}, {\"name\": \"since\", \"type\": \"timestamp\"}],"
                + " \"loading\": {\"load_vertex_labels\": true, \"load_edge_label\": true}}";
    }

    private GraphConfig writeGraph(String vertices, String edges) throws IOException {
        Files.writeString(dir.resolve("v.csv"), vertices);
        Files.writeString(dir.resolve("e.csv"), edges);
        return config("v.csv", "e.csv");
    }

    /**
     * findFacade picks the loader for the config's format, and the loader is closed once the graph
     * and properties are read.
     */
    private static GmGraphWithProperties load(GraphConfig config) throws LoaderException {
        try (Loader loader = GraphIo.findFacade(config).getLoader(TaskContext.DEFAULT_TASK_CONTEXT, List.of(), config)) {
            return loader.loadGraphAndProperties();
        }
    }

    /** The vertices in id order and the edges in edge order, with keys, labels and all properties. */
    private static List<String> dump(GmGraphWithProperties graphWithProperties) {
        GmGraph graph = graphWithProperties.getGraph();
        List<String> lines = new ArrayList<>();
        for (int v = 0; v < graph.numVertices(); v++) {
            // Properties are appended in the order getVertexProps returns them, which the expected
            // lines show is the config order: age, name, score, born.
            StringBuilder line = new StringBuilder(graph.vertexIdToKey(v) + " " + graphWithProperties.getVertexLabels().GET(v));
            for (GmProperty<?> property : graphWithProperties.getVertexProps()) {
                line.append(" ").append(property.GET(v));
            }
            lines.add(line.toString());
        }
        for (int v = 0; v < graph.numVertices(); v++) {
            // Edges are visited per source in CSR order, from begin(v) to begin(v + 1). This
            // groups them by source key instead of file order: 3->1 comes first in the file but
            // last here.
            for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
                StringBuilder line = new StringBuilder(graph.vertexIdToKey(v) + "->" + graph.vertexIdToKey(graph.nodeIdx(e))
                        + " " + graphWithProperties.getEdgeLabel().GET(e));
                for (GmProperty<?> property : graphWithProperties.getEdgeProps()) {
                    line.append(" ").append(property.GET(e));
                }
                lines.add(line.toString());
            }
        }
        return lines;
    }

    @Test
    void loadsVerticesAndEdgesWithPropertiesAndLabels() throws Exception {
        GmGraphWithProperties graph = load(writeGraph(VERTICES, EDGES));
        graph.validate();
        // Vertex 2's empty age becomes 18 and 0;1 becomes [0.0, 1.0]. Vertex 3's empty name leaves
        // two spaces in its line. Edge 1->3 shows an empty label, and the integer weight 2 reads
        // back as 2.0.
        assertEquals(List.of(
                "1 [Person, Employee] 30 Alice [1.5, 2.5] 1990-01-02",
                "2 [Person] 18 Bob, Jr. [0.0, 1.0] null",
                "3 [] 7  [3.0, 4.0] 2000-12-31",
                "1->2 knows 0.5 2020-01-01T10:00",
                "1->3  3.5 null",
                "2->3 likes 1.25 null",
                "3->1 knows 2.0 2021-05-06T07:08:09"), dump(graph));

        // empower is expected to leave the graph semi-sorted and with reverse edges.
        graph.empower(true, true, true);
        assertTrue(graph.getGraph().isSemiSorted());
        assertTrue(graph.getGraph().isReverseEdge());
    }

    @Test
    void storedGraphLoadsBackEqualThroughItsDescription() throws Exception {
        GmGraphWithProperties graph = load(writeGraph(VERTICES, EDGES));
        GraphConfig target = config("out/v.csv", "out/e.csv");
        // The first store creates out/v.csv and out/e.csv. Storing again without overwrite fails
        // with StorerException, and storing with overwrite succeeds.
        store(graph, target, false);
        assertThrows(StorerException.class, () -> store(graph, target, false));
        store(graph, target, true);

        // describeGraph builds a config from the stored files alone, so the equal dump shows that
        // the written headers keep the types, labels and array dimension.
        GraphConfig described = GraphIo.describeGraph(
                new GraphLocation(dir.resolve("out/v.csv").toString(), dir.resolve("out/e.csv").toString()));
        assertEquals(dump(graph), dump(load(described)));
    }

    private static void store(GmGraphWithProperties graph, GraphConfig config, boolean overwrite) throws StorerException {
        try (Storer storer = GraphIo.findStorer(TaskContext.DEFAULT_TASK_CONTEXT, config)) {
            storer.storeGraphAndProperties(graph.getGraph(), graph.getVertexPropertiesWithNames(),
                    graph.getEdgePropertiesWithNames(), graph.getVertexLabels(), graph.getEdgeLabel(), overwrite);
        }
    }

    @Test
    void badValueIsReportedWithFileAndLine() throws Exception {
        GraphConfig config = writeGraph(VERTICES.replace("2,Person,,", "2,Person,abc,"), EDGES);
        LoaderException e = assertThrows(LoaderException.class, () -> load(config));
        assertTrue(e.getMessage().contains(dir.resolve("v.csv") + ", line 3"), e.getMessage());
        assertTrue(e.getMessage().contains("'abc' for age"), e.getMessage());
    }

    @Test
    void editedFileChangesTheVersionAndTheUpdateReloadsIt() throws Exception {
        writeGraph(VERTICES, EDGES);
        // The config that is asserted to support delta updates sets fetch_interval_sec to 1, added
        // inside the loading block by text replacement.
        GraphConfig config = GraphConfigFactory.forAnyFormat().fromJson(json("v.csv", "e.csv")
                .replace("\"load_edge_label\": true", "\"load_edge_label\": true, \"fetch_interval_sec\": 1"));
        LoaderFacade facade = GraphIo.findFacade(config);
        assertTrue(facade.supportsDeltaUpdate(config));
        GmGraphWithProperties graph;
        String version;
        try (Loader loader = facade.getLoader(config)) {
            graph = loader.loadGraphAndProperties();
            version = loader.getDataSourceVersion();
        }
        // The updaters start from the version read at load time, so the first fetch finds nothing
        // while the files are unchanged.
        Loader.initializeDeltaUpdaters(config, version);
        DeltaUpdater updater = facade.getUpdater(config);
        assertEquals(0, updater.fetchChanges());

        // Appending edge 2->1 produces one change. deltaUpdate applies it (4 + 1 = 5 edges) and
        // clears the count, and the version then differs from the loaded one.
        Files.writeString(dir.resolve("e.csv"), EDGES + "2,1,knows,9,\n");
        assertEquals(1, updater.fetchChanges());
        assertEquals(1, updater.getChangesCount());
        GmGraphWithProperties updated = updater.deltaUpdate(graph);
        assertEquals(5, updated.getGraph().numEdges());
        assertEquals(0, updater.getChangesCount());
        assertNotEquals(version, updater.getVersion());
        facade.clearCache(config);
    }

    @Test
    void relationalTablesAreJoinedByTheirKeys() throws Exception {
        // These files have no header, and each row holds the key, the label, then the declared
        // properties in order. Oslo has no mayor, and the first lives row has no since.
        Files.writeString(dir.resolve("people.csv"), "1,,Ann\n2,,Ben\n");
        Files.writeString(dir.resolve("cities.csv"), "Rome,City,2\nOslo,City,\n");
        Files.writeString(dir.resolve("lives.csv"), "2,Rome,livesIn,\n1,Oslo,livesIn,2019\n");
        RelationalGraphConfig config = (RelationalGraphConfig) GraphConfigFactory.forAnyFormat().fromJson("{\"name\": \"r\","
                + " \"vertex_tables\": [{\"name\": \"people\", \"uri\": \"" + dir.resolve("people.csv") + "\","
                + " \"props\": [{\"name\": \"name\", \"type\": \"string\"}]}, {\"name\": \"cities\", \"id_type\": \"string\","
                + " \"uri\": \"" + dir.resolve("cities.csv") + "\", \"props\": [{\"name\": \"mayor\", \"type\": \"vertex\"}]}],"
                + " \"edge_tables\": [{\"name\": \"lives\", \"uri\": \"" + dir.resolve("lives.csv") + "\","
                + " \"source_vertex_table\": \"people\", \"destination_vertex_table\": \"cities\","
                + " \"props\": [{\"name\": \"since\", \"type\": \"integer\"}]}]}");
        GmGraphWithProperties graph;
        try (Loader loader = new GraphLoader(TaskContext.DEFAULT_TASK_CONTEXT, List.of(), config)) {
            graph = loader.loadGraphAndProperties();
        }
        graph.validate();
        GmGraph g = graph.getGraph();
        // Edges are collected into a set, so the check does not depend on edge order.
        Set<String> edges = new TreeSet<>();
        GmProperty<?> since = graph.getEdgeTablesWithNames().get("lives").getProperty("since");
        for (long e = 0; e < g.numEdges(); e++) {
            edges.add(g.vertexIdToKey(g.nodeIdxSrc(e)) + "->" + g.vertexIdToKey(g.nodeIdx(e)) + " " + since.GET(e));
        }
        // The empty since of 2->Rome reads as 0, whereas the empty since values in the headed edge
        // file read as null.
        assertEquals(Set.of("1->Oslo 2019", "2->Rome 0"), edges);
        // Row 0 of the cities table is Rome, whose label is City.
        assertEquals("City", graph.getVertexTablesWithNames().get("cities").getVertexLabels().GET(0).iterator().next());
        // the mayor of Rome is the vertex with key 2
        assertEquals(2L, g.vertexIdToKey(((Number) graph.getVertexTablesWithNames().get("cities").getProperty("mayor").GET(0)).intValue()));
    }

    @Test
    void frameIsStoredAsItWasRead() throws Exception {
        // The second row has an empty n, a quoted string containing a comma and doubled quotes,
        // and an empty time and set.
        String frame = "n:integer,s:string,when:time_with_timezone,tags:ro_string_set\n"
                + "1,x,10:15:30+01:00,a;b\n"
                + ",\"y, \"\"z\"\"\",,\n";
        Files.writeString(dir.resolve("f.csv"), frame);
        GraphTableConfig in = frameConfig("f.csv");
        GmRowTableWithProperties table = TableIo.findTableLoader(TaskContext.DEFAULT_TASK_CONTEXT, List.of(), in)
                .loadRowTable();
        assertEquals(2, table.numElements());
        TableIo.storeRowTable(TaskContext.DEFAULT_TASK_CONTEXT, frameConfig("g.csv"), table, false);
        // The stored text equals the input except that the empty integer is written as 0. The
        // quoted string and the empty time and set come back exactly as read.
        assertEquals(frame.replace("\n,", "\n0,"), Files.readString(dir.resolve("g.csv")));
    }

    /**
     * Builds a relational config with one headed vertex table and returns that table's config,
     * which serves for both loading and storing.
     */
    private GraphTableConfig frameConfig(String file) throws IOException {
        return ((RelationalGraphConfig) GraphConfigFactory.forAnyFormat().fromJson("{\"vertex_tables\": [{\"uri\": \""
                + dir.resolve(file) + "\", \"header\": true, \"props\": [{\"name\": \"n\", \"type\": \"integer\"},"
                + " {\"name\": \"s\", \"type\": \"string\"}, {\"name\": \"when\", \"type\": \"time_with_timezone\"},"
                + " {\"name\": \"tags\", \"type\": \"ro_string_set\"}]}]}")).getVertexTables().get(0);
    }
}
