package oracle.pgx.runtime.subgraphmatch.index;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;

/**
 * Per graph, the one-hop reachability graphs of edge labels: for a set of labels, the edges having
 * one of them grouped by source (or by destination), so that following a labelled edge scans only
 * such edges. Each is built on first use and kept for later queries until the cache is closed.
 */
public class ReachabilityGraphCache implements AutoCloseable {

    /** The edges of vertex v are {@code edge(i)} to {@code neighbor(i)} for i in {@code [begin(v), begin(v + 1))}. */
    public static final class Adjacency {
        private final long[] begin;
        private final long[] edges;
        private final int[] neighbors;

        Adjacency(long[] begin, long[] edges, int[] neighbors) {
            this.begin = begin;
            this.edges = edges;
            this.neighbors = neighbors;
        }

        public long begin(int v) {
            return begin[v];
        }

        public long edge(long i) {
            return edges[(int) i];
        }

        public int neighbor(long i) {
            return neighbors[(int) i];
        }
    }

    private final Map<List<Object>, Adjacency> adjacencies = new ConcurrentHashMap<>();

    /**
     * The out-edges (in-edges if reverse) of every vertex whose label, read from edgeLabels, is one
     * of labels. The graph must have its reverse edges when reverse is asked.
     */
    public Adjacency getAdjacency(GmGraph graph, GmProperty<String> edgeLabels, Set<String> labels, boolean reverse) {
        return adjacencies.computeIfAbsent(List.of(Set.copyOf(labels), reverse), key -> {
            int numVertices = graph.numVertices();
            long[] begin = new long[numVertices + 1];
            LongArrayList edges = new LongArrayList();
            IntArrayList neighbors = new IntArrayList();
            for (int v = 0; v < numVertices; v++) {
                long end = reverse ? graph.rBegin(v + 1) : graph.begin(v + 1);
                for (long i = reverse ? graph.rBegin(v) : graph.begin(v); i < end; i++) {
                    long e = reverse ? graph.e_rev2idx(i) : i;
                    if (labels.contains(edgeLabels.GET(e))) {
                        edges.add(e);
                        neighbors.add(reverse ? graph.rNodeIdx(i) : graph.nodeIdx(e));
                    }
                }
                begin[v + 1] = edges.size();
            }
            return new Adjacency(begin, edges.toLongArray(), neighbors.toIntArray());
        });
    }

    @Override
    public void close() {
        adjacencies.clear();
    }
}
