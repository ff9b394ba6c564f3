/*
 * Checks that the PGQL compiler marks malformed queries and reports where and why: the line, the
 * column, the query text and a caret under the offending token.
 */
package oracle.pgql.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.pgx.compilers.PgqlCompilation;
import oracle.pgx.compilers.PgqlCompiler;

import org.junit.jupiter.api.Test;

class PgqlParserTest {

    @Test
    void malformedQueryIsRefusedWithWhereAndWhy() {
        PgqlCompilation compilation = new PgqlCompiler().compile("SELECT n.name MATCH (n WHERE n.age > 3");
        assertTrue(compilation.inputMalformed());
        // WHERE begins at character 24 counting from 1, so the caret follows the 4-space indent
        // plus 23 spaces.
        assertEquals("Error in line 1, column 24: expected ')' but found 'WHERE'\n"
                + "    SELECT n.name MATCH (n WHERE n.age > 3\n"
                + "                           ^", compilation.getMessages());

        compilation = new PgqlCompiler().compile("SELECT m.name MATCH (n)");
        assertTrue(compilation.inputMalformed());
        // m sits at column 8; only the start of the message is checked.
        assertTrue(compilation.getMessages().startsWith("Error in line 1, column 8: unresolved variable 'm'"),
                compilation.getMessages());
    }
}
