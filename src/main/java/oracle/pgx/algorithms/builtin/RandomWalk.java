package oracle.pgx.algorithms.builtin;

import java.util.concurrent.ThreadLocalRandom;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.util.vectors.LongVect;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

/**
 * pgx_builtin_m2_randomwalk: from every vertex, walksPerVertex random walks of walkLength vertices
 * (the first is the start vertex), each step to a uniformly chosen neighbor (along out-edges, or
 * along all edges of an undirected graph). Walk k of a vertex fills positions
 * [k * walkLength, (k + 1) * walkLength) of its LONG vector property with vertex ids; a walk that
 * reaches a vertex without neighbors ends there and the rest of its positions are -1.
 */
public class RandomWalk {

    public RandomWalk() {
        this(TaskContext.DEFAULT_TASK_CONTEXT);
    }

    public RandomWalk(TaskContext context) {
    }

    public void randomWalk(GmGraphWithProperties graph, int walkLength, int walksPerVertex, String walkProperty) {
        GmGraph topology = graph.getGraph();
        boolean undirected = !topology.isDirected();
        if (undirected) {
            topology.makeReverseEdges();
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (GmVertexTableWithProperties table : graph.getVertexTables()) {
            LongVectProperty walks = (LongVectProperty) table.getProperty(walkProperty);
            if (walks == null) {
                continue;
            }
            int start = table.getEntityTable().getStartId();
            for (int i = 0; i < table.numElements(); i++) {
                LongVect vertexWalks = walks.get(i);
                for (int w = 0; w < walksPerVertex; w++) {
                    int current = start + i;
                    for (int k = 0; k < walkLength; k++) {
                        vertexWalks.set(w * walkLength + k, current);
                        if (current >= 0) {
                            current = randomNeighbor(topology, current, undirected, random);
                        }
                    }
                }
            }
        }
    }

    private static int randomNeighbor(GmGraph graph, int v, boolean undirected, ThreadLocalRandom random) {
        long out = graph.outDegree(v);
        long degree = undirected ? out + graph.inDegree(v) : out;
        if (degree == 0) {
            return -1;
        }
        long pick = random.nextLong(degree);
        return pick < out ? graph.nodeIdx(graph.begin(v) + pick) : graph.rNodeIdx(graph.rBegin(v) + pick - out);
    }

    public static final class Definition extends BuiltinAlgorithm {
        public Definition() {
            super("pgx_builtin_m2_randomwalk", RandomWalk.class, metaData("randomWalk", ReturnType.VOID,
                graph(),
                in("walkLength", int.class),
                in("walksPerVertex", int.class),
                property("walks", GmLongProperty.class, EntityType.VERTEX, ArgumentKind.OUTPUT)));
        }
    }
}
