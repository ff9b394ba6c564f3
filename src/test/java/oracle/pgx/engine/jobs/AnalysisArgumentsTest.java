/*
 * Checks how runAnalysis validates arguments before running a built-in analysis. It uses the core,
 * session, graph and get helpers inherited from JobTestBase. A wrong argument count or a property
 * of the wrong type fails with IllegalArgumentException. Outside strict mode, string properties
 * holding numbers are coerced to the numeric type the analysis reads.
 */
package oracle.pgx.engine.jobs;

import static oracle.pgx.engine.jobs.GraphJobsTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.Argument;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

import org.junit.jupiter.api.Test;

/** How runAnalysis checks the arguments of an analysis before it runs it. */
class AnalysisArgumentsTest extends JobTestBase {

    /**
     * An analysis that expects three arguments, the second an INTEGER property, as the error
     * messages below show.
     */
    private static final String COUNT = "pgx_builtin_m1b_property_count_int";

    @Test
    void argumentsAreCheckedAndCoerced() throws Exception {
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.INTEGER, 0, "count", true));

        // The graph plus one property makes 2 of the 3 expected arguments.
        String tooFew = refused(new Argument(ArgumentType.NODE_PROPERTY, "age"));
        assertEquals("wrong number of arguments: expected 3, got 2", tooFew);

        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.DOUBLE, 0, "score", true));
        // "argument 2" counts from 1 with the graph first, so it names score, a DOUBLE where
        // INTEGER is expected.
        String wrongType = refused(new Argument(ArgumentType.NODE_PROPERTY, "score"),
                new Argument(ArgumentType.NODE_PROPERTY, "count"));
        assertEquals("type mismatch: expected INTEGER as argument 2, got DOUBLE", wrongType);

        // outside strict mode a string property of numbers is coerced to the integer property read
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.STRING, 0, "code", true));
        get(core.fillProperty(session, graph, "code", "7", EntityType.VERTEX));
        get(core.runAnalysis(session, COUNT, args(new Argument(ArgumentType.NODE_PROPERTY, "code"),
                new Argument(ArgumentType.NODE_PROPERTY, "count")), Void.class, null));
        // The coerced run completes and writes count; vertex 2 then holds 4.
        assertEquals(4, value("count", EntityType.VERTEX, 2L, graph));
        // a leading zero is still decimal: "010" and "10" are the same long
        get(core.createProperty(session, graph, EntityType.VERTEX, PropertyType.STRING, 0, "ten", true));
        get(core.setProperty(session, graph, "ten", EntityType.VERTEX, Map.<Object, String>of(1L, "010"), "10"));
        get(core.runAnalysis(session, "pgx_builtin_m1a_property_count_long", args(new Argument(ArgumentType.NODE_PROPERTY,
                "ten"), new Argument(ArgumentType.NODE_PROPERTY, "count")), Void.class, null));
        // After "010" on vertex 1 and "10" on the others are read as the same long, vertex 1's
        // count is 4.
        assertEquals(4, value("count", EntityType.VERTEX, 1L, graph));
    }

    /**
     * Runs COUNT with the graph put first and expects a failure caused by
     * IllegalArgumentException; it returns that cause's message, and the whole exception is the
     * failure text.
     */
    private static String refused(Argument... rest) {
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> get(core.runAnalysis(session, COUNT, args(rest), Void.class, null)));
        assertTrue(e.getCause() instanceof IllegalArgumentException, e.toString());
        return e.getCause().getMessage();
    }

    /**
     * Puts the graph argument in slot 0 and copies the rest after it, so callers pass only the
     * arguments that follow the graph.
     */
    private static Argument[] args(Argument... rest) {
        Argument[] all = new Argument[rest.length + 1];
        all[0] = new Argument(ArgumentType.GRAPH, graph);
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
