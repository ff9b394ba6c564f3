/*
 * Loads a user-defined function from a JSON config file in a temporary directory and calls it
 * through an adapter bound to an evaluation context. The config points the function my.rep at this
 * class's repeat method, taking a string and an integer and returning a string. The test checks
 * the call result, that closing the context stops further calls, and that an unknown function name
 * is refused.
 */
package oracle.pgx.runtime.udf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.pgx.common.NotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultUdfManagerTest {

    /**
     * The config's implementation reference and source function name point here, so the call with
     * "ab" and 2 runs this method and returns "abab".
     */
    public static String repeat(String s, int times) {
        return s.repeat(times);
    }

    @Test
    void configuredUdfIsCalledUntilItsContextCloses(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("my.json"), "{\"user_defined_functions\": [{\"namespace\": \"my\","
            + " \"function_name\": \"rep\", \"implementation_reference\": \"" + getClass().getName() + "\","
            + " \"source_function_name\": \"repeat\", \"return_type\": \"string\","
            + " \"arguments\": [{\"name\": \"s\", \"type\": \"string\"}, {\"name\": \"n\", \"type\": \"integer\"}]}]}");
        UdfManager manager = new DefaultUdfManager(dir.toString());

        Udf udf = manager.getUdf("my", "rep");
        UdfEvaluationContext context = UdfEvaluationContext.create();
        UdfAdapter adapter = UdfAdapter.createUdfAdapter(String.class, manager.createExecutor(udf), context);
        assertEquals("abab", adapter.call("ab", 2));

        context.close();
        // Once its context is closed, the same adapter refuses the call with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> adapter.call("ab", 2));
        assertThrows(NotFoundException.class, () -> manager.getUdf("my", "missing"));
    }
}
