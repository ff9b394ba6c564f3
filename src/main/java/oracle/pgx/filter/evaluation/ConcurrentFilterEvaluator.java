/*
 * Evaluates one prepared boolean expression on vertices or edges from many threads at once. The
 * expression tree is shared, while each thread gets its own GraphEvaluationContext from a
 * ThreadLocal, so setting the current element in one thread does not affect another. The factory
 * methods parse and prepare the filter through FilterParser; the path-finding one also binds two
 * vertex constants.
 */
package oracle.pgx.filter.evaluation;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.filter.FilterParser;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.runtime.GmGraph;

/**
 * A filter evaluator that many threads may call at once; each thread evaluates in its own
 * context.
 */
public final class ConcurrentFilterEvaluator implements FilterEvaluator {

    private final FilterType type;
    private final LeafNode filter;
    private final ThreadLocal<GraphEvaluationContext> contexts;

    /**
     * @param filter a prepared boolean expression
     */
    public ConcurrentFilterEvaluator(FilterType type, LeafNode filter, GmGraph graph) {
        this.type = type;
        this.filter = filter;
        // The context is created lazily on a thread's first evaluation and reused after that, one
        // per thread per evaluator.
        this.contexts = ThreadLocal.withInitial(() -> new GraphEvaluationContext(graph));
    }

    public static ConcurrentFilterEvaluator createFromGraphFilterAndGraph(GraphFilter graphFilter,
            PrepareContext context, GmGraph graph) {
        return new ConcurrentFilterEvaluator(graphFilter.getType(), FilterParser.parseAndPrepare(graphFilter, context),
                graph);
    }

    /**
     * An evaluator for path finding, in whose expression {@code __SRC_ID} and {@code __DST_ID}
     * stand for the source and the destination vertex of the path.
     */
    public static ConcurrentFilterEvaluator createForPathFinding(GraphFilter graphFilter, int srcVertexId,
            int dstVertexId, PrepareContext context, GmGraph graph) {
        // The parser matches these names case-sensitively and turns them into vertex constants
        // holding the given ids.
        Map<String, Integer> constants = new HashMap<>();
        constants.put("__SRC_ID", srcVertexId);
        constants.put("__DST_ID", dstVertexId);
        return new ConcurrentFilterEvaluator(graphFilter.getType(),
                FilterParser.parseAndPrepare(graphFilter, constants, context), graph);
    }

    @Override
    public FilterType getType() {
        return type;
    }

    @Override
    public boolean evaluateVertex(int vertex) {
        // Calling the method that does not match the filter type throws IllegalStateException.
        checkType(FilterType.VERTEX);
        GraphEvaluationContext context = contexts.get();
        // The context holds the current element, so it must be set before the tree is evaluated.
        context.setVertex(vertex);
        return filter.evaluateBoolean(context);
    }

    @Override
    public boolean evaluateEdge(long edge) {
        checkType(FilterType.EDGE);
        GraphEvaluationContext context = contexts.get();
        context.setEdge(edge);
        return filter.evaluateBoolean(context);
    }

    private void checkType(FilterType expected) {
        if (type != expected) {
            throw new IllegalStateException("a " + type + " filter cannot be evaluated on a " + expected);
        }
    }
}
