package oracle.pgx.compilers;

import oracle.pgql.lang.ir.GraphQuery;

/**
 * A compiled PGQL query: the resolved query, or the messages saying why the text was refused.
 */
public class PgqlCompilation implements Compilation {

    private final GraphQuery result;
    private final String messages;

    PgqlCompilation(GraphQuery result, String messages) {
        this.result = result;
        this.messages = messages;
    }

    @Override
    public String getMessages() {
        return messages;
    }

    @Override
    public boolean inputMalformed() {
        return result == null;
    }

    @Override
    public GraphQuery getResult() {
        return result;
    }
}
