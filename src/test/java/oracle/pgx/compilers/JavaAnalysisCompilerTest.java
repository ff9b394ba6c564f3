/*
 * Compiles a Java analysis from source and checks the metadata taken from the signature of its
 * public method. It then builds the class through its TaskContext constructor and calls the method
 * by reflection on a small graph. A source that does not compile comes back flagged as malformed,
 * with the compiler's messages.
 */
package oracle.pgx.compilers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaAnalysisCompilerTest {

    /**
     * scaledDegree writes factor times each vertex's out-degree into the double property named by
     * result and returns the edge count; the GraphProperty annotation with output set marks that
     * String argument as an output property.
     */
    private static final String DEGREES = String.join("\n",
        "import oracle.pgx.algorithms.GraphProperty;",
        "import oracle.pgx.common.types.PropertyType;",
        "import oracle.pgx.runtime.GmGraphWithProperties;",
        "import oracle.pgx.runtime.TaskContext;",
        "import oracle.pgx.runtime.property.GmDoubleProperty;",
        "public class Degrees {",
        "    public Degrees() { }",
        "    public Degrees(TaskContext context) { }",
        "    public long scaledDegree(GmGraphWithProperties g, double factor,",
        "            @GraphProperty(value = PropertyType.DOUBLE, output = true) String result) {",
        "        GmDoubleProperty p = (GmDoubleProperty) g.getMainVertexTable().getProperty(result);",
        "        for (int v = 0; v < g.getGraph().numVertices(); v++) {",
        "            p.set(v, factor * g.getGraph().outDegree(v));",
        "        }",
        "        return g.getGraph().numEdges();",
        "    }",
        "}");

    /**
     * JUnit injects a fresh directory for each test, and it is passed as the last argument to
     * compile.
     */
    @TempDir
    File tmpDir;

    @Test
    void aJavaAnalysisIsCompiledWithItsSignatureAndRuns() throws Exception {
        GmCompilation compilation = new JavaAnalysisCompiler().compile(DEGREES, null, true, List.of(), null, tmpDir);
        // The compiler messages are the failure text, so a compile error shows up in the test
        // report.
        assertEquals(false, compilation.inputMalformed(), compilation.getMessages());

        SmAlgorithmMetaData metaData = compilation.getAlgorithmMetaData();
        assertEquals("scaledDegree", metaData.getProcedureName());
        assertEquals(ReturnType.LONG, metaData.getReturnType());
        // Each parameter maps to an argument type: the graph becomes GRAPH, the double becomes
        // DOUBLE_IN, and the annotated String becomes NODE_PROPERTY.
        assertEquals(List.of(ArgumentType.GRAPH, ArgumentType.DOUBLE_IN, ArgumentType.NODE_PROPERTY),
            metaData.getArguments().stream().map(a -> a.getMetaType().getArgumentType(a.getArgumentKind()))
                .collect(Collectors.toList()));
        assertEquals(ArgumentKind.OUTPUT, metaData.getArguments().get(2).getArgumentKind());

        DataStructureFactory factory = new DataStructureFactory();
        GmDoubleProperty result = (GmDoubleProperty) JavaPropertyFactory.allocatePropertyForSize(factory,
            PropertyType.DOUBLE, 3);
        PropertyMap vertexProps = new PropertyMap();
        vertexProps.put("r", result);
        // Edges 0→1, 0→2 and 1→2 over vertices 0 to 2 give out-degrees 2, 1 and 0.
        GmGraphWithProperties graph = GmGraphWithProperties.create(
            GmGraph.fromEdges(factory, true, 3, new int[] {0, 0, 1}, new int[] {1, 2, 2}), vertexProps,
            new PropertyMap(), null, null);
        Class<?> analysis = compilation.getResult();
        // The TaskContext constructor is the one used here; the no-argument one also exists in the
        // source.
        Object app = analysis.getConstructor(TaskContext.class).newInstance(TaskContext.DEFAULT_TASK_CONTEXT);
        Object edges = analysis.getMethod("scaledDegree", GmGraphWithProperties.class, double.class, String.class)
            .invoke(app, graph, 1.5, "r");

        // Trace: three edges are returned, and the results are 1.5·2 = 3.0, 1.5·1 = 1.5 and 1.5·0
        // = 0.0.
        assertEquals(3L, edges);
        assertEquals(3.0, result.get(0));
        assertEquals(1.5, result.get(1));
        assertEquals(0.0, result.get(2));
    }

    @Test
    void aMalformedAnalysisIsRefusedWithTheCompilerMessages() throws Exception {
        // The assignment has no right-hand side, so compiling fails.
        GmCompilation compilation = new JavaAnalysisCompiler().compile("public class Broken { void f() { x = ; } }",
            null, true, List.of(), null, tmpDir);
        assertTrue(compilation.inputMalformed());
        assertTrue(compilation.getMessages().contains("ERROR at line 1"), compilation.getMessages());
    }
}
