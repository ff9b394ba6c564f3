package oracle.pgx.api;

/**
 * Receives the data of a graph that is loaded from a pushed source; the loader that prepares a graph source
 * hands out one list of listeners for its vertex data and one for its edge data.
 */
public interface DataListener {
}
