/*
 * Computes two independent outputs in two passes: a keep count per vertex from its out-degree,
 * then a score per edge from precomputed neighborhoods. Both passes walk every vertex or edge
 * table of the graph and skip any table that lacks the named property. The neighborhoods of all
 * vertices are built once and held together, so each edge score is a single merge of two sorted
 * arrays.
 */
package oracle.pgx.algorithms.builtin;

import java.util.stream.IntStream;

import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;

/**
 * pgx_builtin_s8_sparsification, the scores of a local sparsification: each vertex of out-degree d
 * keeps ceil(d^e) of its out-edges, and an edge is scored by the Jaccard similarity of the closed
 * neighborhoods (the vertex and its neighbors along edges of either direction) of its two ends, so
 * that the edges inside dense regions rank first.
 */
public class LocalSparsification {

    public LocalSparsification() {
        this(TaskContext.DEFAULT_TASK_CONTEXT);
    }

    public LocalSparsification(TaskContext context) {
    }

    public void sparsification(GmGraphWithProperties graph, double e, String keepCountProperty,
            String simRankProperty) {
        GmGraph topology = graph.getGraph();
        for (GmVertexTableWithProperties table : graph.getVertexTables()) {
            GmIntegerProperty keepCount = (GmIntegerProperty) table.getProperty(keepCountProperty);
            int start = table.getEntityTable().getStartId();
            // Properties are indexed by the row within the table while the topology uses global
            // ids, hence start + i.
            for (int i = 0; keepCount != null && i < table.numElements(); i++) {
                long degree = topology.outDegree(start + i);
                // Out-degree 10 with e 0.5 gives ceil(3.16) = 4. The min caps the count at the
                // degree, so any e above 1 keeps every edge, and out-degree 0 keeps 0 whatever e
                // is.
                keepCount.set(i, (int) Math.min(degree, (long) Math.ceil(Math.pow(degree, e))));
            }
        }
        int[][] neighborhoods = new int[topology.numVertices()][];
        for (int v = 0; v < neighborhoods.length; v++) {
            // Each neighborhood includes v itself and is deduplicated and sorted, which the merge
            // in jaccard needs; because v is always present, no set is empty.
            neighborhoods[v] = IntStream.concat(IntStream.of(v), topology.getNeighborIdStream(v, Direction.BOTH)).distinct().sorted().toArray();
        }
        for (GmEdgeTableWithProperties table : graph.getEdgeTables()) {
            GmDoubleProperty simRank = (GmDoubleProperty) table.getProperty(simRankProperty);
            for (long i = 0; simRank != null && i < table.numElements(); i++) {
                long edge = table.getEntityTable().getEdgeId(i);
                // The score is written at table row i, while the topology is asked about the ends
                // of the global edge id.
                simRank.set(i, jaccard(neighborhoods[topology.nodeIdxSrc(edge)], neighborhoods[topology.nodeIdx(edge)]));
            }
        }
    }

    /** Jaccard similarity of two sorted sets. */
    private static double jaccard(int[] a, int[] b) {
        int common = 0;
        // A single merge pass over both sorted arrays counts the shared values.
        for (int i = 0, j = 0; i < a.length && j < b.length; ) {
            if (a[i] == b[j]) {
                common++;
                i++;
                j++;
            } else if (a[i] < b[j]) {
                i++;
            } else {
                j++;
            }
        }
        // The union size is the two sizes less the shared count: {1,2,3} and {2,3,4,5} share 2,
        // giving 2 / (3 + 4 - 2) = 0.4. Each neighborhood holds its own vertex, so the divisor is
        // at least 1.
        return (double) common / (a.length + b.length - common);
    }

    public static final class Definition extends BuiltinAlgorithm {
        public Definition() {
            super("pgx_builtin_s8_sparsification", LocalSparsification.class, metaData("sparsification",
                ReturnType.VOID,
                graph(),
                in("e", double.class),
                property("keepCount", GmIntegerProperty.class, EntityType.VERTEX, ArgumentKind.OUTPUT),
                property("simRank", GmDoubleProperty.class, EntityType.EDGE, ArgumentKind.OUTPUT)));
        }
    }
}
