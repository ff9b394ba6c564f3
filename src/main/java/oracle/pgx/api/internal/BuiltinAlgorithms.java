package oracle.pgx.api.internal;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * Runs built-in algorithms through {@link Core#runAnalysis}. Each method is named after the algorithm id in camel case
 * (pgxBuiltinM2Randomwalk runs "pgx_builtin_m2_randomwalk") and passes the graph first, then the arguments in the order
 * of its parameters. Output properties the callers do not create beforehand are created here, under the given name.
 */
public class BuiltinAlgorithms {

    private final Core core;

    public BuiltinAlgorithms(Core core) {
        this.core = core;
    }

    /**
     * Writes walksPerVertex random walks of walkLength vertices each, starting at every vertex, into the vertex property
     * walkPropertyName, created here as a LONG vector of dimension walkLength * walksPerVertex.
     */
    public PgxFuture<AnalysisResult<Void>> pgxBuiltinM2Randomwalk(String sessionId, String graphName, int walkLength,
            int walksPerVertex, String walkPropertyName) {
        return core.createProperty(sessionId, graphName, EntityType.VERTEX, PropertyType.LONG,
                walkLength * walksPerVertex, walkPropertyName, true)
                .thenCompose(walks -> run(sessionId, "pgx_builtin_m2_randomwalk", graphName,
                        new Argument(ArgumentType.INT_IN, walkLength),
                        new Argument(ArgumentType.INT_IN, walksPerVertex),
                        new Argument(ArgumentType.NODE_PROPERTY, walkPropertyName)));
    }

    /**
     * For each vertex, counts the vertices with the same value of the LONG vertex property idPropertyName into the
     * INTEGER vertex property countPropertyName, created here.
     */
    public PgxFuture<AnalysisResult<Void>> pgxBuiltinM1aPropertyCountLong(String sessionId, String graphName,
            String idPropertyName, String countPropertyName) {
        return propertyCount(sessionId, "pgx_builtin_m1a_property_count_long", graphName, idPropertyName,
                countPropertyName);
    }

    /** As {@link #pgxBuiltinM1aPropertyCountLong}, for an INTEGER property idPropertyName. */
    public PgxFuture<AnalysisResult<Void>> pgxBuiltinM1bPropertyCountInt(String sessionId, String graphName,
            String idPropertyName, String countPropertyName) {
        return propertyCount(sessionId, "pgx_builtin_m1b_property_count_int", graphName, idPropertyName,
                countPropertyName);
    }

    /**
     * Writes for each vertex the number of its edges to keep, from its degree and the exponent e, into the INTEGER
     * vertex property keepCountName, and a similarity score for each edge into the DOUBLE edge property simRankName;
     * the caller creates both properties.
     */
    public PgxFuture<AnalysisResult<Void>> pgxBuiltinS8Sparsification(String sessionId, String graphName, double e,
            String keepCountName, String simRankName) {
        return run(sessionId, "pgx_builtin_s8_sparsification", graphName,
                new Argument(ArgumentType.DOUBLE_IN, e),
                new Argument(ArgumentType.NODE_PROPERTY, keepCountName),
                new Argument(ArgumentType.EDGE_PROPERTY, simRankName));
    }

    private PgxFuture<AnalysisResult<Void>> propertyCount(String sessionId, String algorithm, String graphName,
            String idPropertyName, String countPropertyName) {
        return core.createProperty(sessionId, graphName, EntityType.VERTEX, PropertyType.INTEGER, 0,
                countPropertyName, true)
                .thenCompose(count -> run(sessionId, algorithm, graphName,
                        new Argument(ArgumentType.NODE_PROPERTY, idPropertyName),
                        new Argument(ArgumentType.NODE_PROPERTY, countPropertyName)));
    }

    private PgxFuture<AnalysisResult<Void>> run(String sessionId, String algorithm, String graphName,
            Argument... rest) {
        Argument[] args = new Argument[rest.length + 1];
        args[0] = new Argument(ArgumentType.GRAPH, graphName);
        System.arraycopy(rest, 0, args, 1, rest.length);
        return core.runAnalysis(sessionId, algorithm, args, Void.class, null);
    }
}
