package oracle.pgx.compilers;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlParser;

/**
 * The compiler of {@link Language#PGQL}, found by {@link Compilers} by its class name: parses and
 * resolves a query text. A malformed text gives a compilation holding the parser's message.
 */
public class PgqlCompiler implements PgxCompiler<PgqlCompilation> {

    @Override
    public PgqlCompilation compile(String code) {
        try {
            return new PgqlCompilation(PgqlParser.parse(code), "");
        } catch (PgqlException e) {
            return new PgqlCompilation(null, e.getMessage());
        }
    }
}
