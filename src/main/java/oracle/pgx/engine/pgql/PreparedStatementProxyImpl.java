/*
 * Immutable record of a prepared PGQL statement's metadata: the graph name, bind variable count
 * and base URI given to the constructor, plus an id generated once per instance by the name
 * generator with a preparedStatement prefix.
 */
package oracle.pgx.engine.pgql;

import java.net.URI;

import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.engine.NameGenerator;

public class PreparedStatementProxyImpl implements PreparedStatementProxy {
    private final String id = NameGenerator.getUniqueName("preparedStatement");
    private final String graphName;
    private final int bindVariableCount;
    private final URI baseUri;

    public PreparedStatementProxyImpl(int bindVariableCount, String graphName, URI baseUri) {
        this.bindVariableCount = bindVariableCount;
        this.graphName = graphName;
        this.baseUri = baseUri;
    }

    @Override
    public String getId() {
        return id;
    }

    public int getBindVariableCount() {
        return bindVariableCount;
    }

    public String getGraphName() {
        return graphName;
    }

    public URI getBaseUri() {
        return baseUri;
    }
}
