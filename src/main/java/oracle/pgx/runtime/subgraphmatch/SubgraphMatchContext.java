package oracle.pgx.runtime.subgraphmatch;

import java.util.Map;

import oracle.pgx.common.BindValue;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.commonneighbor.SegmentIndexStore;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;
import oracle.pgx.runtime.udf.UdfEvaluationContext;
import oracle.pgx.runtime.udf.UdfManager;

/**
 * What running one query needs: the graph with its tables, labels and statistics, the values bound
 * to the query's bind variables and the UDFs. A result set keeps the context until it is closed.
 */
public class SubgraphMatchContext implements AutoCloseable {

    private final TaskContext origin;
    private final GmGraph graph;
    private final SubgraphMatchVertexTablesContext vertexTablesContext;
    private final SubgraphMatchEdgeTablesContext edgeTablesContext;
    private final LabelHistogram labelHistogram;
    private final ReachabilityGraphCache reachabilityGraphCache;
    private final BindValue[] bindValues;
    private final UdfManager udfManager;
    private final UdfEvaluationContext udfEvaluationContext;
    private volatile boolean closed;

    /**
     * @param labelHistogram label statistics, or null
     * @param segmentIndexStores common-neighbor indices, which this matcher does not use
     * @param reachabilityGraphCache the graph's cache of labelled adjacencies, or null
     * @param bindValues the values of the bind variables, or null for a query without any
     */
    public SubgraphMatchContext(TaskContext origin, GmGraph graph, SubgraphMatchVertexTablesContext vertexTablesContext,
            SubgraphMatchEdgeTablesContext edgeTablesContext, LabelHistogram labelHistogram,
            Map<GmEdgeTable, SegmentIndexStore> segmentIndexStores, ReachabilityGraphCache reachabilityGraphCache,
            BindValue[] bindValues, UdfManager udfManager, UdfEvaluationContext udfEvaluationContext) {
        this.origin = origin;
        this.graph = graph;
        this.vertexTablesContext = vertexTablesContext;
        this.edgeTablesContext = edgeTablesContext;
        this.labelHistogram = labelHistogram;
        this.reachabilityGraphCache = reachabilityGraphCache;
        this.bindValues = bindValues;
        this.udfManager = udfManager;
        this.udfEvaluationContext = udfEvaluationContext;
    }

    public TaskContext getOrigin() {
        return origin;
    }

    public GmGraph getGraph() {
        return graph;
    }

    public SubgraphMatchVertexTablesContext getVertexTablesContext() {
        return vertexTablesContext;
    }

    public SubgraphMatchEdgeTablesContext getEdgeTablesContext() {
        return edgeTablesContext;
    }

    public LabelHistogram getLabelHistogram() {
        return labelHistogram;
    }

    public ReachabilityGraphCache getReachabilityGraphCache() {
        return reachabilityGraphCache;
    }

    public BindValue[] getBindValues() {
        return bindValues;
    }

    public UdfManager getUdfManager() {
        return udfManager;
    }

    public UdfEvaluationContext getUdfEvaluationContext() {
        return udfEvaluationContext;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        if (udfEvaluationContext != null) {
            udfEvaluationContext.close();
        }
    }
}
