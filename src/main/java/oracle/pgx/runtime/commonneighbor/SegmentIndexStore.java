package oracle.pgx.runtime.commonneighbor;

/**
 * The per-session index of adjacency segments of an edge table that common-neighbor matching
 * would use. The matcher of this engine joins neighbors without it, and nothing builds one; the
 * type only keys the session's (empty) store of them.
 */
public class SegmentIndexStore {
}
