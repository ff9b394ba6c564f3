/*
 * Starts an embedded graph engine, opens a session and loads the road graph described by a config
 * file, then prints the rows of a query over its road edges. It next creates two vertex properties
 * and runs a filtered Dijkstra analysis from vertex 1 to vertex 8, which writes predecessors into
 * them. It rebuilds the path from those properties and prints the vertex names along it with the
 * total cost. The engine is shut down in a finally block whatever happens.
 */
import java.util.List;
import java.util.Map;

import oracle.pgx.api.EmbeddedApiProvider;
import oracle.pgx.api.filter.EdgeFilter;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphConfigFactory;
import oracle.pgx.engine.pgql.PgqlResultSetProxyImpl;

/**
 * Loads the road graph of examples/data, lists the short roads with a query and finds the shortest
 * route from Oslo to Rome with the built-in filtered Dijkstra analysis. Run from the project root.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ClientConfig client = new ClientConfig(Map.of());
        EmbeddedApiProvider provider = new EmbeddedApiProvider();
        Core core = provider.createCore(client).get(); // starts the engine with the default config
        try {
            // The session id returned here is passed to every later call on the core.
            String session = core.createSession("example", null, null, null, null).get();
            GraphConfig config = GraphConfigFactory.forAnyFormat().fromPath("examples/data/roads.json");
            String graph = core.loadGraphWithProperties(session, config, "roads").get().getName();

            // The cast exposes getResults; the query keeps only roads under 400 km, shortest
            // first.
            PgqlResultSetProxyImpl rows = (PgqlResultSetProxyImpl) core.queryPgql(session, graph,
                    "SELECT a.name AS origin, b.name AS destination, e.km AS km FROM MATCH (a)-[e:road]->(b)"
                            + " WHERE e.km < 400 ORDER BY e.km", List.of()).get();
            System.out.println("Roads shorter than 400 km:");
            rows.getResults().forEach(row -> System.out.println("  " + row));

            // Both properties must exist before the analysis, which is given their names as
            // outputs, and before getPathProxy, which reads them to rebuild the path.
            core.createProperty(session, graph, EntityType.VERTEX, PropertyType.VERTEX, 0, "parent", true).get();
            core.createProperty(session, graph, EntityType.VERTEX, PropertyType.EDGE, 0, "parentEdge", true).get();
            // Arguments are positional: graph, edge weight property, source and destination ids,
            // an edge filter keeping only edges with positive km, then the two output properties.
            boolean found = core.runAnalysis(session,
                    "pgx_builtin_p1b_single_source_single_destination_filtered_dijkstra", new Argument[] {
                        new Argument(ArgumentType.GRAPH, graph), new Argument(ArgumentType.EDGE_PROPERTY, "km"),
                        new Argument(ArgumentType.NODE_ID_IN, 1L), new Argument(ArgumentType.NODE_ID_IN, 8L),
                        new Argument(ArgumentType.PATH_FINDING_FILTER, new EdgeFilter("edge.km > 0.0")),
                        new Argument(ArgumentType.NODE_PROPERTY, "parent"),
                        new Argument(ArgumentType.NODE_PROPERTY, "parentEdge")}, Boolean.class, null)
                    .get().getReturnValue();
            PathProxy path = core.getPathProxy(session, graph, 1L, 8L, "km", "parent", "parentEdge").get();
            PropertyProxy<String> names = core.<String>getPropertyProxy(session, graph, "name", EntityType.VERTEX,
                    false).get();
            StringBuilder route = new StringBuilder();
            // The separator is skipped while the builder is still empty, so only the names after
            // the first get an arrow in front of them.
            path.getNodes().forEach(v -> route.append(route.length() == 0 ? "" : " -> ").append(names.getValueFor(v)));
            System.out.println("Shortest route from Oslo to Rome (found: " + found + "): " + route + ", "
                    + path.getCost() + " km");
        } finally {
            // Runs even if a step above throws, so the engine started by createCore is always
            // stopped.
            provider.createControl(client).get().shutdownNow().get();
        }
    }
}
