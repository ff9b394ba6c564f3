package oracle.pgx.mllib.embedding;

/**
 * A walk: the ids of the tokens or words met in order, and the document (graphlet) it belongs to, or -1.
 */
record Walk(int doc, int[] words) {
}
