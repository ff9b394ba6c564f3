/*
 * Exercises the engine's compute jobs through the core, session, four-vertex graph and temporary
 * dir inherited from JobTestBase. The areas covered are built-in and compiled analyses, PGQL
 * queries and prepared statements, row frames, and DeepWalk and Pg2vec models. Each test calls a
 * core method and waits on its future with get. It then checks the result, or checks that a later
 * call fails once the resource behind an id has been destroyed. Frames and PGQL result sets are
 * reduced to row counts or plain lists by count and rows. The table helper writes CSV files into
 * dir so that frames can be loaded from them.
 */
package oracle.pgx.engine.jobs;

import static oracle.pgx.engine.jobs.GraphJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.beta.frames.internal.GraphFrameDeclaration;
import oracle.pgx.api.beta.frames.internal.GraphFrameDeclaration.EdgeFrameDeclaration;
import oracle.pgx.api.beta.frames.internal.GraphFrameDeclaration.VertexFrameDeclaration;
import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.Graph;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.mllib.DeepWalkModelMetadata;
import oracle.pgx.api.internal.mllib.Pg2vecModelMetadata;
import oracle.pgx.common.BindValue;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.config.GraphConfigFactory;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.config.RelationalGraphConfig;
import oracle.pgx.engine.pgql.PgqlResultSetProxyImpl;

import org.junit.jupiter.api.Test;

/** Jobs 14 to 17: analyses, graph queries, frames and ML models. */
class ComputeJobsTest extends JobTestBase {

    /**
     * Id of a built-in analysis that the test first finds in both listings and then runs with
     * positional arguments.
     */
    private static final String BFS = "pgx_builtin_o1_filtered_bfs";
    /**
     * Java source compiled at run time by createAnalysis in analyses(). It has a no-argument
     * constructor and one taking a TaskContext. ageSum adds the named integer vertex property over
     * vertex indices 0 to numVertices - 1, so on the test graph it returns 120.
     */
    private static final String AGE_SUM = "import oracle.pgx.algorithms.GraphProperty;\n"
            + "import oracle.pgx.common.types.PropertyType;\n"
            + "import oracle.pgx.runtime.GmGraphWithProperties;\n"
            + "import oracle.pgx.runtime.TaskContext;\n"
            + "import oracle.pgx.runtime.property.GmIntegerProperty;\n"
            + "public class AgeSum {\n"
            + "  public AgeSum() {}\n"
            + "  public AgeSum(TaskContext context) {}\n"
            + "  public int ageSum(GmGraphWithProperties g, @GraphProperty(PropertyType.INTEGER) String age) {\n"
            + "    GmIntegerProperty p = (GmIntegerProperty) g.getMainVertexTable().getProperty(age);\n"
            + "    int sum = 0;\n"
            + "    for (int v = 0; v < g.getGraph().numVertices(); v++) sum += p.get(v);\n"
            + "    return sum;\n"
            + "  }\n"
            + "}\n";

    @Test
    void analyses() throws Exception {
        // The built-in id must appear both in the plain id list and among the full analysis
        // descriptions.
        assertTrue(get(core.getAvailableAnalysisIds(session)).contains(BFS));
        assertTrue(get(core.getAvailableAnalyses(session)).stream().anyMatch(a -> a.getId().equals(BFS)));
        // This analysis returns nothing; its results land in the output properties created below.
        assertEquals(ReturnType.VOID, get(core.getAnalysisMetaData(session, BFS)).getReturnType());
        // breadth-first from Ann over edges lighter than 3: Ann -> Bob -> Cid -> Oslo (Ann -> Cid weighs 5)
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.INTEGER, 0, "hops", true));
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.VERTEX, 0, "bfsParent", true));
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.EDGE, 0, "bfsParentEdge", true));
        // Arguments are positional: the graph, root vertex key 1 (Ann), the edge filter, two
        // boolean flags, the depth limit 10, and the three output properties created just above.
        assertTrue(get(core.runAnalysis(session, BFS, new Argument[] {new Argument(ArgumentType.GRAPH, graph),
            new Argument(ArgumentType.NODE_ID_IN, 1L), new Argument(ArgumentType.GENERIC_FILTER,
                new EdgeFilter("edge.weight < 3.0")), new Argument(ArgumentType.BOOL_IN, false),
            new Argument(ArgumentType.BOOL_IN, false), new Argument(ArgumentType.INT_IN, 10),
            new Argument(ArgumentType.NODE_PROPERTY, "hops"), new Argument(ArgumentType.NODE_PROPERTY, "bfsParent"),
            new Argument(ArgumentType.NODE_PROPERTY, "bfsParentEdge")}, Void.class, null)).isSuccess());
        // Cid is reached through Bob, so it is 2 hops away; the filtered-out Ann -> Cid edge would
        // otherwise make it 1.
        assertEquals(2, value("hops", EntityType.VERTEX, 3L, graph));
        // Oslo is one hop past Cid: 2 + 1 = 3.
        assertEquals(3, value("hops", EntityType.VERTEX, 4L, graph));

        // Compiles AGE_SUM; the error message is passed to the assertion so a compile error shows
        // up in the failure.
        CompilationResult compiled = get(core.createAnalysis(session, AGE_SUM, false, List.of(), false, false));
        assertTrue(compiled.isSuccess(), compiled.getErrorMessage());
        // The analysis id comes from the compilation metadata and is what runAnalysis and
        // destroyAnalysis take.
        String id = compiled.getMetaData().getId();
        // After the graph, the only argument is the property name bound to ageSum's @GraphProperty
        // parameter; the run's return value is the sum, 120.
        assertEquals(120, get(core.runAnalysis(session, id, new Argument[] {new Argument(ArgumentType.GRAPH, graph),
            new Argument(ArgumentType.NODE_PROPERTY, "age")}, Integer.class, null)).getReturnValue());
        get(core.destroyAnalysis(session, id, false));
        // Once destroyed, the compiled analysis is no longer listed.
        assertFalse(get(core.getAvailableAnalysisIds(session)).contains(id));
    }

    @Test
    void queries() throws Exception {
        // ORDER BY b.age, a.age fixes the row order: rows ending at Bob (40) come before those
        // ending at Cid (50), and ties on b are broken by the source's age, as expected mirrors.
        String query = "SELECT a.name AS a, b.name AS b FROM MATCH (a)-[:knows]->(b) WHERE a.age < 45 ORDER BY b.age, a.age";
        List<List<Object>> expected = List.of(List.of("Ann", "Bob"), List.of("Ann", "Cid"), List.of("Bob", "Cid"));
        PgqlResultSetProxy result = get(core.queryPgql(session, graph, query, List.of()));
        assertEquals(expected, rows(result));
        // The result set stays on the engine under this id, so it can be fetched again, turned
        // into a frame and destroyed by id.
        String id = ((PgqlResultSetProxyImpl) result).getId();
        assertEquals(expected, rows(get(core.getPgqlResultSet(session, id))));
        // Frame columns take the query's aliases a and b, in select order.
        FrameMetaData frame = get(core.createFrameFromPgqlResult(session, id));
        assertEquals(List.of("a", "b"), new ArrayList<>(frame.getColumnMetaDataMap().keySet()));
        assertEquals(3L, get(core.frameCount(session, frame.getFrameUid())));
        get(core.destroyPgqlResultSet(session, id));
        // After destroying the result set, a lookup by the same id returns null rather than
        // failing.
        assertNull(get(core.getPgqlResultSet(session, id)));
        // One row per vertex, so the frame built from this result has 4 rows.
        String ids = ((PgqlResultSetProxyImpl) get(core.queryPgql(session, graph, "SELECT id(v) FROM MATCH (v)", List.of())))
                .getId();
        assertEquals(4L, get(core.frameCount(session, get(core.createFrameFromPgqlResult(session, ids)).getFrameUid())));
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.POINT2D, 0, "at", false));
        get(core.setProperty(session, graph, "at", EntityType.VERTEX, Map.<Object, Point2D>of(4L, new Point2D.Double(10.7,
                59.9)), null));
        // Only vertex 4 was given a point, and the City label narrows the match to Oslo, so a
        // single row holding that point is expected.
        assertEquals(List.of(List.of(new Point2D.Double(10.7, 59.9))), rows(get(core.queryPgql(session, graph,
                "SELECT v.at FROM MATCH (v:City)", List.of()))));

        // This form names the graph in the ON clause, so the queryPgql and explainPgql overloads
        // used with it take no graph argument.
        String onGraph = "SELECT v.name FROM MATCH (v:City) ON " + graph;
        assertEquals(List.of(List.of("Oslo")), rows(get(core.queryPgql(session, onGraph, List.of()))));
        assertNotNull(get(core.explainPgql(session, graph, query)).getOperationType());
        assertNotNull(get(core.explainPgql(session, onGraph)).getOperationType());

        // The ? placeholder is bound by position: index 1 with INTEGER 40 matches only Bob.
        String statement = get(core.preparePgql(session, graph, "SELECT v.name FROM MATCH (v) WHERE v.age = ?")).getId();
        assertEquals(List.of(List.of("Bob")), rows(get(core.executePreparedStatement(session, graph, statement,
                new BindValue[] {new BindValue(1, PropertyType.INTEGER, 40)}))));
        get(core.destroyPreparedStatement(session, statement));
        // The statement id cannot be used after destroyPreparedStatement; executing it again
        // fails.
        assertThrows(ExecutionException.class, () -> get(core.executePreparedStatement(session, graph, statement,
                new BindValue[] {new BindValue(1, PropertyType.INTEGER, 40)})));
        // Prepared with the graph in its ON clause, then executed with the graph passed as well;
        // binding the STRING Cid returns Cid's age, 50.
        String other = get(core.preparePgql(session, "SELECT v.age FROM MATCH (v) ON " + graph + " WHERE v.name = ?"))
                .getId();
        assertEquals(List.of(List.of(50)), rows(get(core.executePreparedStatement(session, graph, other,
                new BindValue[] {new BindValue(1, PropertyType.STRING, "Cid")}))));
    }

    @Test
    void frames() throws Exception {
        // The CSV header declares n, s and a two-component double vector v whose parts are
        // separated by ';'. The JSON props describe the same columns for the table config.
        FrameMetaData people = get(core.loadRowFrame(session, table("people", "n:integer,s:string,v:double[2]\n"
                + "1,x,1.0;2.0\n2,y,3.0;4.0\n3,z,5.0;6.0\n", "{\"name\": \"n\", \"type\": \"integer\"}, {\"name\": \"s\","
                + " \"type\": \"string\"}, {\"name\": \"v\", \"type\": \"double\", \"dimension\": 2}")));
        String uid = people.getFrameUid();
        assertEquals(List.of("n", "s", "v"), new ArrayList<>(people.getColumnMetaDataMap().keySet()));
        assertEquals(3L, get(core.frameCount(session, uid)));
        // frameHead returns a new frame holding the first 2 rows; its count is read through that
        // frame's own uid.
        assertEquals(2L, get(core.frameCount(session, get(core.frameHead(session, uid, 2, false)).getFrameUid())));
        String tail = get(core.frameTail(session, uid, 1, false)).getFrameUid();
        String printed = get(core.printFrame(session, tail, 10, 0, false, "\n"));
        // The tail of 1 holds only the last row, so the printed text shows z and not x.
        assertTrue(printed.contains("z") && !printed.contains("x"), printed);
        // Selecting with a rename map keeps only the listed column s, under its new name label.
        LinkedHashMap<String, String> rename = new LinkedHashMap<>(Map.of("s", "label"));
        assertEquals(List.of("label"), new ArrayList<>(get(core.selectFrame(session, uid, rename, false))
                .getColumnMetaDataMap().keySet()));
        // Flattening v splits the vector into one column per component, suffixed _0 and _1, placed
        // after the other columns.
        FrameMetaData flat = get(core.flattenFrame(session, uid, false, new String[] {"v"}));
        assertEquals(List.of("n", "s", "v_0", "v_1"), new ArrayList<>(flat.getColumnMetaDataMap().keySet()));
        // The first row of the flat frame, read back as PGQL rows: 1, x, and the two vector parts
        // 1.0 and 2.0.
        assertEquals(List.of(1, "x", 1.0, 2.0), rows(get(core.frameToPgqlResultSet(session, flat.getFrameUid()))).get(0));
        // With null content no file is written; the config only names stored.csv and its single
        // column s, for storeFrame to write.
        GraphTableConfig target = table("stored", null, "{\"name\": \"s\", \"type\": \"string\"}");
        get(core.storeFrame(session, uid, target, false));
        // Only column s is stored: a typed header line first, then one value per row.
        assertEquals(List.of("s:string", "x", "y", "z"), Files.readAllLines(dir.resolve("stored.csv")));
        get(core.destroyFrame(session, uid, false));
        // Once destroyed, the frame uid no longer resolves.
        assertThrows(ExecutionException.class, () -> get(core.frameCount(session, uid)));

        // A vertex frame of two cities keyed by id; roads holds one edge, from 7 to 8.
        FrameMetaData cities = get(core.loadRowFrame(session, table("cities", "id:long,city:string\n7,Rome\n8,Bern\n",
                "{\"name\": \"id\", \"type\": \"long\"}, {\"name\": \"city\", \"type\": \"string\"}")));
        FrameMetaData roads = get(core.loadRowFrame(session, table("roads", "from:long,to:long\n7,8\n",
                "{\"name\": \"from\", \"type\": \"long\"}, {\"name\": \"to\", \"type\": \"long\"}")));
        // Each edge declaration names the vertex table and key column for both ends: from and to
        // both point into cities.
        Graph fromFrames = get(core.createGraphFromFrames(session, new GraphFrameDeclaration("fromFrames",
                Map.of("cities", new VertexFrameDeclaration(cities, "id")),
                Map.of("roads", new EdgeFrameDeclaration(roads, "cities", "from", "cities", "to")))));
        // 2 vertices from the two city rows and 1 edge from the single road row.
        assertEquals(2, fromFrames.getMetaData().getNumVertices());
        assertEquals(1, fromFrames.getMetaData().getNumEdges());
    }

    @Test
    void mlModels() throws Exception {
        // Small walk, batch, epoch and layer sizes keep training on the four-vertex graph short;
        // the layer size 8 is checked again after the model is stored and reloaded.
        DeepWalkModelMetadata deepWalk = new DeepWalkModelMetadata();
        deepWalk.setWalkLength(4);
        deepWalk.setWalksPerVertex(4);
        deepWalk.setMinWordFrequency(1);
        deepWalk.setBatchSize(16);
        deepWalk.setNumEpochs(2);
        deepWalk.setLayerSize(8);
        deepWalk.setLearningRate(0.05);
        deepWalk.setMinLearningRate(0.0001);
        deepWalk.setWindowSize(2);
        deepWalk.setValidationFraction(0.0);
        deepWalk.setWalkPropertyName("walks");
        deepWalk.setSampleRate(1.0);
        deepWalk.setNegativeSample(2);
        deepWalk.setVertexIdPropertyType("long");
        String model = get(core.createDeepWalkModel(session, deepWalk)).getModelName();
        // Fitting returns a double, which the test only requires to be finite.
        assertTrue(Double.isFinite(get(core.fitDeepWalkModel(session, model, graph))));
        // The trained-vectors frame holds one row per vertex: 4.
        assertEquals(4L, count(get(core.getTrainedVertexVectorsDeepWalkModel(session, model))));
        // The two most similar vertices for vertex "1" give 2 rows.
        assertEquals(2L, count(get(core.computeSimilarsDeepWalkModel(session, model, "1", 2))));
        // Batched similars give 2 rows for each of the 2 queried vertices: 2 x 2 = 4.
        assertEquals(4L, count(get(core.computeSimilarsBatchedDeepWalkModel(session, model, List.of("1", "2"), 2))));
        String path = dir.resolve("deepwalk.model").toString();
        get(core.storeModel(session, model, path));
        // Reloading from the stored file keeps the layer size of 8.
        assertEquals(8, get(core.loadDeepWalkModel(session, path)).getLayerSize());
        get(core.destroyMlModel(session, model, false));
        // After destroyMlModel the model name no longer resolves.
        assertThrows(ExecutionException.class, () -> get(core.getTrainedVertexVectorsDeepWalkModel(session, model)));

        // two graphlets: {Ann, Bob, Cid} and {Oslo}
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.LONG, 0, "graphlet", true));
        get(core.setProperty(session, graph, "graphlet", EntityType.VERTEX, Map.<Object, Long>of(4L, 1L), 0L));
        // Same training sizes as DeepWalk, plus age as the vertex feature and graphlet as the
        // property that groups vertices into graphlets 0 and 1.
        Pg2vecModelMetadata pg2vec = new Pg2vecModelMetadata();
        pg2vec.setWalkLength(4);
        pg2vec.setWalksPerVertex(4);
        pg2vec.setMinWordFrequency(1);
        pg2vec.setBatchSize(16);
        pg2vec.setNumEpochs(2);
        pg2vec.setLayerSize(8);
        pg2vec.setLearningRate(0.05);
        pg2vec.setMinLearningRate(0.0001);
        pg2vec.setWindowSize(2);
        pg2vec.setValidationFraction(0.0);
        pg2vec.setWalkPropertyName("pgWalks");
        pg2vec.setVertexPropertyNames(List.of("age"));
        pg2vec.setGraphLetIdPropertyName("graphlet");
        pg2vec.setUseGraphletSize(true);
        pg2vec.setGraphletSizePropertyName("graphletSize");
        String graphlets = get(core.createPg2vecModel(session, pg2vec)).getModelName();
        // The fit takes the graph and a type name for the ids, here long.
        assertTrue(Double.isFinite(get(core.fitPg2vecModel(session, graphlets, graph, "long"))));
        // One trained vector per graphlet: ids 0 and 1 give 2 rows.
        assertEquals(2L, count(get(core.getTrainedGraphletVectorsPg2vecModel(session, graphlets))));
        // With k = 1, one similar graphlet is returned for graphlet 0.
        assertEquals(1L, count(get(core.computeSimilarsPg2vecModel(session, graphlets, "0", 1))));
        // Batched over 2 graphlets with k = 1: 2 x 1 = 2 rows.
        assertEquals(2L, count(get(core.computeSimilarsBatchedPg2vecModel(session, graphlets, List.of("0", "1"), 1))));
        // Batched inference yields one row per graphlet in the graph (2), while the single form
        // below yields one row.
        assertEquals(2L, count(get(core.inferGraphletVectorBatchedPg2vecModel(session, graphlets, graph, "long"))));
        assertEquals(1L, count(get(core.inferGraphletVectorPg2vecModel(session, graphlets, graph, "long"))));
        String pgPath = dir.resolve("pg2vec.model").toString();
        get(core.storeModel(session, graphlets, pgPath));
        // The layer size survives the store-and-load round trip.
        assertEquals(8, get(core.loadPg2vecModel(session, pgPath)).getLayerSize());

        // without graphlet size no graphlet-size property is made, so none is destroyed
        pg2vec.setUseGraphletSize(false);
        // A second model from the same metadata object, now with graphlet sizes off; inference
        // must still return 1 and 2 rows.
        String sizeless = get(core.createPg2vecModel(session, pg2vec)).getModelName();
        assertTrue(Double.isFinite(get(core.fitPg2vecModel(session, sizeless, graph, "long"))));
        assertEquals(1L, count(get(core.inferGraphletVectorPg2vecModel(session, sizeless, graph, "long"))));
        assertEquals(2L, count(get(core.inferGraphletVectorBatchedPg2vecModel(session, sizeless, graph, "long"))));
    }

    /**
     * Row count of a frame returned by a job, read through frameCount on its uid.
     */
    private static long count(FrameMetaData frame) throws Exception {
        return get(core.frameCount(session, frame.getFrameUid()));
    }

    /** A frame file with a header, and its table config; no file is written if content is null. */
    private static GraphTableConfig table(String name, String content, String props) throws Exception {
        // Only non-null content is written; the config is built either way.
        if (content != null) {
            Files.writeString(dir.resolve(name + ".csv"), content);
        }
        // Builds a one-table relational config from JSON, with header true and the given props,
        // and returns that table's config; its uri always points at dir/name.csv.
        return ((RelationalGraphConfig) GraphConfigFactory.forAnyFormat().fromJson("{\"vertex_tables\": [{\"name\": \""
                + name + "\", \"uri\": \"" + dir.resolve(name + ".csv") + "\", \"header\": true, \"props\": [" + props
                + "]}]}")).getVertexTables().get(0);
    }

    private static List<List<Object>> rows(PgqlResultSetProxy result) {
        // Copies each row into an ArrayList so the result compares element by element with nested
        // List.of values.
        List<List<Object>> rows = new ArrayList<>();
        ((PgqlResultSetProxyImpl) result).getResults().forEach(row -> rows.add(new ArrayList<>(row)));
        return rows;
    }
}
