package oracle.pgx.runtime.querycomp;

import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;

/**
 * Graph statistics for the query planner: sizes and label counts, from the graph's label
 * histogram, else from the vertex label indices; without either, a label is assumed to select
 * everything.
 */
public class StatisticsStoreImpl {

    private final SubgraphMatchContext subgraphMatchContext;

    public StatisticsStoreImpl(SubgraphMatchContext subgraphMatchContext) {
        this.subgraphMatchContext = subgraphMatchContext;
    }

    public double getNumVertices() {
        return Math.max(1, subgraphMatchContext.getGraph().numVertices());
    }

    public double getNumEdges() {
        return subgraphMatchContext.getGraph().numEdges();
    }

    /** Estimated number of vertices that meet every label constraint. */
    public double getVertexCount(List<Set<String>> labelConstraints) {
        return count(labelConstraints, getNumVertices(), this::vertexLabelCount);
    }

    /** Estimated number of edges that meet every label constraint. */
    public double getEdgeCount(List<Set<String>> labelConstraints) {
        LabelHistogram histogram = subgraphMatchContext.getLabelHistogram();
        return count(labelConstraints, getNumEdges(), label -> histogram == null ? getNumEdges() : histogram.getEdgeLabelCount(label));
    }

    private static double count(List<Set<String>> labelConstraints, double all, ToDoubleFunction<String> labelCount) {
        double count = all;
        for (Set<String> alternatives : labelConstraints) {
            count = Math.min(count, alternatives.stream().mapToDouble(labelCount).sum());
        }
        return count;
    }

    private double vertexLabelCount(String label) {
        LabelHistogram histogram = subgraphMatchContext.getLabelHistogram();
        if (histogram != null) {
            return histogram.getVertexLabelCount(label);
        }
        double count = 0;
        boolean indexed = false;
        if (subgraphMatchContext.getVertexTablesContext() != null) {
            for (GmLabelIndex index : subgraphMatchContext.getVertexTablesContext().tablesLabelIndices) {
                if (index != null) {
                    indexed = true;
                    count += index.count(label);
                }
            }
        }
        return indexed ? count : getNumVertices();
    }
}
