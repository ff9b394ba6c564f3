package oracle.pgx.config;

/**
 * Format of a graph data source. CSV: a vertex file (id, properties) and an edge file (source, destination,
 * properties); EDGE_LIST: one file of edges; PG and RDF: graphs kept in a database.
 */
public enum Format {
    CSV,
    EDGE_LIST,
    PG,
    RDF
}
