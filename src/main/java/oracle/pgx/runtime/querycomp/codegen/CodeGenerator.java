/*
 * Builds, from a query plan tree, a tree of lambda operators that share one slot layout. Each run
 * call first runs its children, then computes its whole result block and closes the inputs.
 * Labels, conditions and sort keys are translated and prepared while the tree is built, so type
 * and schema errors surface as CodeGenerateException before any matching. Vertex matches scan
 * every vertex. Edge matches either extend each input row along out- or in-edges or look up edges
 * between two bound vertices. The inner Emitter writes new elements into its row buffer and keeps
 * only rows that pass label checks and isomorphism.
 */
package oracle.pgx.runtime.querycomp.codegen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import it.unimi.dsi.fastutil.ints.IntArrays;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.nodes.BinaryNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.subgraphmatch.MatchOperator;
import oracle.pgx.runtime.subgraphmatch.ProjectionOperator;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.filter.PrepareContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache;
import oracle.pgx.runtime.subgraphmatch.index.ReachabilityGraphCache.Adjacency;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;

/**
 * Translates a query plan into a tree of operators. Each operator computes all solutions of its
 * step into one block, from the block(s) of its child(ren): a solution holds a vertex or edge id
 * in the slot of each bound variable and -1 in the others. Expressions (labels, conditions, sort
 * keys) are translated and prepared here, so a query that does not fit the graph fails before it
 * runs.
 */
public final class CodeGenerator {

    private final SubgraphMatchContext ctx;
    private final GmGraph graph;
    private final SlotRegister slots;
    private final SolutionBlockSignature signature;
    private final boolean strictSchemaMode;

    private CodeGenerator(SubgraphMatchContext ctx, SlotRegister slots, boolean strictSchemaMode) {
        this.ctx = ctx;
        this.graph = ctx.getGraph();
        this.slots = slots;
        // Every block created here uses the globalized signature, so all rows have one length and
        // each variable keeps its slot across operators.
        this.signature = slots.getGlobalizedSignature();
        this.strictSchemaMode = strictSchemaMode;
    }

    /**
     * @param plan a plan made for the query, with the projection at its root
     * @param varsUsed the variables the projection reads; each must be bound by the pattern
     */
    public static TranslationResult translate(SubgraphMatchContext subMatchCtx, QueryPlan plan, Set<QueryVariable> varsUsed,
            GraphQuery query, boolean strictSchemaMode) throws CodeGenerateException {
        // Each pattern variable gets a slot here. A projected variable without one could not be
        // read, so translation fails now rather than during execution.
        SlotRegister slots = SlotRegister.forQuery(query);
        for (QueryVariable variable : varsUsed) {
            if (slots.getSlot(variable) < 0) {
                throw new CodeGenerateException("variable " + variable.getName() + " is not bound by the pattern");
            }
        }
        CodeGenerator generator = new CodeGenerator(subMatchCtx, slots, strictSchemaMode);
        // The root must be a Project node, or the cast throws. Only its child is translated, and
        // the projection is wrapped around the result.
        MatchOperator input = generator.operator(((QueryPlan.Project) plan).getLeftChild());
        return new TranslationResult(new ProjectionOperator(subMatchCtx, input), slots);
    }

    /**
     * Recurses down the left spine. Leaves become vertex scans, and every other node first builds
     * its left child and then wraps it. Only the returned lambdas do work, and each run call
     * reruns the whole subtree below it.
     */
    private MatchOperator operator(QueryPlan plan) throws CodeGenerateException {
        if (plan instanceof QueryPlan.VertexMatch) {
            QueryVertex vertex = ((QueryPlan.VertexMatch) plan).getVertex();
            LeafNode check = labelCheck(vertex, vertex.getLabelConstraints());
            int slot = slots.getSlot(vertex);
            return () -> vertexMatch(slot, check);
        }
        MatchOperator child = operator(((QueryPlan.NonLeafPlan) plan).getLeftChild());
        if (plan instanceof QueryPlan.EdgeMatch) {
            return edgeMatch((QueryPlan.EdgeMatch) plan, child);
        }
        if (plan instanceof QueryPlan.Filter) {
            LeafNode condition = expression(((QueryPlan.Filter) plan).getCondition());
            // A condition whose type is unknown after preparation is accepted; only a known type
            // other than boolean is refused.
            if (condition.getType() != null && condition.getType() != ValueType.BOOLEAN) {
                throw new CodeGenerateException("the condition " + plan.patternInfo() + " is not boolean");
            }
            return () -> filter(child.run(), condition);
        }
        if (plan instanceof QueryPlan.CartesianProduct) {
            return cartesianProduct((QueryPlan.CartesianProduct) plan, child);
        }
        if (plan instanceof QueryPlan.OrderBy) {
            List<OrderByElem> elements = ((QueryPlan.OrderBy) plan).getElements();
            LeafNode[] keys = new LeafNode[elements.size()];
            boolean[] ascending = new boolean[keys.length];
            for (int k = 0; k < keys.length; k++) {
                keys[k] = expression(elements.get(k).getExp());
                ascending[k] = elements.get(k).isAscending();
            }
            return () -> orderBy(child.run(), keys, ascending);
        }
        // Every remaining plan node is taken to be a Limit; any other kind fails this cast.
        QueryPlan.Limit limit = (QueryPlan.Limit) plan;
        return () -> limit(child.run(), limit.getLimit(), limit.getOffset());
    }

    private LeafNode expression(QueryExpression exp) throws CodeGenerateException {
        return ExpressionTranslator.prepare(ctx, ExpressionTranslator.translate(ctx, exp, slots, strictSchemaMode));
    }

    private LeafNode labelCheck(QueryVariable variable, List<Set<String>> constraints) throws CodeGenerateException {
        LeafNode check = ExpressionTranslator.translateLabelConstraints(variable, constraints, slots);
        return check == null ? null : ExpressionTranslator.prepare(ctx, check);
    }

    private MatchOperator edgeMatch(QueryPlan.EdgeMatch plan, MatchOperator child) throws CodeGenerateException {
        QueryEdge edge = plan.getEdge();
        QueryVertex to = plan.getTo();
        List<QueryVariable> bound = plan.getLeftChild().getBoundVariables();
        // If the target vertex is already bound, the step checks for edges between two known
        // vertices instead of walking to new ones.
        boolean follow = !bound.contains(to);
        ReachabilityGraphCache cache = ctx.getReachabilityGraphCache();
        // The cached labelled adjacency is used only when walking to new vertices, a cache exists
        // and the edge has exactly one set of alternative labels. In that case edgeLabels holds
        // the edge label property.
        GmProperty<String> edgeLabels = follow && cache != null && edge.getLabelConstraints().size() == 1
                ? new PrepareContextOverSolutionBlock(ctx, null).getEdgeLabel() : null;
        // with the labelled adjacency of the cache, the edges followed have the label already
        LeafNode check = edgeLabels != null ? null : labelCheck(edge, edge.getLabelConstraints());
        if (follow) {
            LeafNode toCheck = labelCheck(to, to.getLabelConstraints());
            // The edge and target checks are joined by AND when both exist. If either is missing,
            // the other is used alone.
            check = check == null ? toCheck : toCheck == null ? check : new BinaryNode(BinaryNode.Operator.AND, check, toCheck, -1);
        }
        LeafNode finalCheck = check;
        // For isomorphic matching, the new vertex must differ from every vertex bound so far, and
        // the new edge from every bound edge.
        int[] distinctVertices = plan.isIsomorphic() ? slotsOf(bound, QueryVertex.class) : new int[0];
        int[] distinctEdges = plan.isIsomorphic() ? slotsOf(bound, QueryEdge.class) : new int[0];
        int fromSlot = slots.getSlot(plan.getFrom());
        int toSlot = slots.getSlot(to);
        int edgeSlot = slots.getSlot(edge);
        // Direction is ignored when the query edge or the graph is undirected. Otherwise, for
        // (a)-[e]->(b) matched from b, forward is false and backward is true, so the in-edges of b
        // are walked.
        boolean either = !edge.isDirected() || !graph.isDirected();
        boolean forward = either || edge.getSrc() == plan.getFrom();
        boolean backward = either || edge.getSrc() != plan.getFrom();
        // Reverse edges are built before any run, since backward walks read rBegin, rNodeIdx and
        // e_rev2idx.
        graph.makeReverseEdges();
        return () -> {
            // The adjacencies are fetched on each run and only for the directions walked; null
            // means the graph's own edge lists are read.
            Set<String> labels = edgeLabels == null ? null : edge.getLabelConstraints().get(0);
            Adjacency outEdges = labels == null || !forward ? null : cache.getAdjacency(graph, edgeLabels, labels, false);
            Adjacency inEdges = labels == null || !backward ? null : cache.getAdjacency(graph, edgeLabels, labels, true);
            SolutionBlock in = child.run();
            Emitter out = new Emitter(finalCheck, edgeSlot, follow ? toSlot : -1, distinctVertices, distinctEdges);
            for (long i = 0; i < in.getSolutionCount(); i++) {
                // Each input solution is read into the emitter's row buffer, and emit then
                // overwrites the edge and target slots for each candidate.
                in.getSolution(i, out.row);
                int v = (int) out.row[fromSlot];
                if (follow) {
                    if (forward) {
                        emitNeighbors(out, v, false, outEdges, false);
                    }
                    if (backward) {
                        // When both directions are walked, a self-loop of v is in both its
                        // out-edges and its in-edges; skipping it here yields it only once.
                        emitNeighbors(out, v, true, inEdges, forward);
                    }
                } else {
                    int w = (int) out.row[toSlot];
                    if (forward) {
                        emitEdgesBetween(out, v, w);
                    }
                    // When v equals w and both directions are searched, edges from v to itself
                    // would be found twice, so the reverse search is dropped.
                    if (backward && (!forward || v != w)) {
                        emitEdgesBetween(out, w, v);
                    }
                }
            }
            in.close();
            return out.block;
        };
    }

    /**
     * Emits the out-edges (in-edges if reverse) of v and their other ends, from the adjacency if
     * given, else from the graph; self-loops are skipped if asked (they were met the other way).
     */
    private void emitNeighbors(Emitter out, int v, boolean reverse, Adjacency adjacency, boolean skipLoops) {
        // The edges of v occupy positions begin(v) up to begin(v + 1), the start of the next
        // vertex, in the adjacency or in the graph's forward or reverse lists.
        long from = adjacency != null ? adjacency.begin(v) : reverse ? graph.rBegin(v) : graph.begin(v);
        long to = adjacency != null ? adjacency.begin(v + 1) : reverse ? graph.rBegin(v + 1) : graph.begin(v + 1);
        for (long i = from; i < to; i++) {
            // A forward position is the edge id itself; a reverse position is mapped to its edge
            // id through e_rev2idx.
            long e = adjacency != null ? adjacency.edge(i) : reverse ? graph.e_rev2idx(i) : i;
            int n = adjacency != null ? adjacency.neighbor(i) : reverse ? graph.rNodeIdx(i) : graph.nodeIdx(e);
            if (!skipLoops || n != v) {
                out.emit(e, n);
            }
        }
    }

    /** Emits the edges from u to w, searched among the out-edges of u. */
    private void emitEdgesBetween(Emitter out, int u, int w) {
        long e = graph.begin(u);
        long end = graph.begin(u + 1);
        // When the neighbor lists are sorted, a binary search finds the first position whose
        // neighbor is at least w. For example, neighbors [2, 5, 5, 9] with w = 5 give position 1.
        if (graph.isSemiSorted()) {
            long hi = end;
            while (e < hi) {
                // The unsigned shift keeps the midpoint non-negative even if the sum overflows.
                long mid = (e + hi) >>> 1;
                if (graph.nodeIdx(mid) < w) {
                    e = mid + 1;
                } else {
                    hi = mid;
                }
            }
        }
        // In the example, positions 1 and 2 are emitted and the scan stops at neighbor 9. In a
        // sorted list the matching edges are adjacent, while an unsorted list is scanned to its
        // end.
        for (; e < end; e++) {
            int n = graph.nodeIdx(e);
            if (n == w) {
                out.emit(e, w);
            } else if (graph.isSemiSorted()) {
                return;
            }
        }
    }

    private int[] slotsOf(List<QueryVariable> variables, Class<? extends QueryVariable> kind) {
        // Slots come in the list's order, keeping only variables of the given class.
        return variables.stream().filter(kind::isInstance).mapToInt(slots::getSlot).toArray();
    }

    private SolutionBlock vertexMatch(int slot, LeafNode check) {
        Emitter out = new Emitter(check, slot, -1, new int[0], new int[0]);
        // All slots start at -1, so variables this scan does not bind read as unbound.
        Arrays.fill(out.row, -1);
        for (int v = 0; v < graph.numVertices(); v++) {
            // No target slot is set, so the argument 0 is ignored; each vertex id from 0 to
            // numVertices - 1 is offered to the check.
            out.emit(v, 0);
        }
        return out.block;
    }

    private SolutionBlock filter(SolutionBlock in, LeafNode condition) {
        SolutionBlock out = new SolutionBlock(ctx, signature);
        // The condition reads solutions of the input block, selected by index before each
        // evaluation.
        EvaluationContextOverSolutionBlock context = new EvaluationContextOverSolutionBlock(ctx, in);
        long[] row = new long[signature.size()];
        for (long i = 0; i < in.getSolutionCount(); i++) {
            context.setSolution(i);
            if (condition.evaluateBoolean(context)) {
                // Only passing solutions are read out and added, in their input order.
                in.getSolution(i, row);
                out.add(row);
            }
        }
        in.close();
        return out;
    }

    private MatchOperator cartesianProduct(QueryPlan.CartesianProduct plan, MatchOperator leftChild)
            throws CodeGenerateException {
        MatchOperator rightChild = operator(plan.getRightChild());
        List<QueryVariable> left = plan.getLeftChild().getBoundVariables();
        List<QueryVariable> right = plan.getRightChild().getBoundVariables();
        // Only the right side's bound slots are copied onto the row; the remaining slots keep the
        // left solution.
        int[] rightSlots = right.stream().mapToInt(slots::getSlot).toArray();
        List<int[]> distinct = new ArrayList<>();
        if (plan.isIsomorphic()) {
            for (QueryVariable l : left) {
                for (QueryVariable r : right) {
                    // Pairs are formed only for variables of the same class, so a vertex is never
                    // compared with an edge.
                    if (l.getClass() == r.getClass()) {
                        distinct.add(new int[] {slots.getSlot(l), slots.getSlot(r)});
                    }
                }
            }
        }
        // Both children are run, and every left row is paired with every right row. For example, 3
        // left and 4 right solutions give up to 12 rows, fewer where an isomorphism pair holds the
        // same id.
        return () -> {
            SolutionBlock leftBlock = leftChild.run();
            SolutionBlock rightBlock = rightChild.run();
            SolutionBlock out = new SolutionBlock(ctx, signature);
            long[] row = new long[signature.size()];
            long[] rightRow = new long[row.length];
            for (long i = 0; i < leftBlock.getSolutionCount(); i++) {
                leftBlock.getSolution(i, row);
                for (long j = 0; j < rightBlock.getSolutionCount(); j++) {
                    rightBlock.getSolution(j, rightRow);
                    for (int slot : rightSlots) {
                        row[slot] = rightRow[slot];
                    }
                    if (distinct.stream().allMatch(pair -> row[pair[0]] != row[pair[1]])) {
                        out.add(row);
                    }
                }
            }
            leftBlock.close();
            rightBlock.close();
            return out;
        };
    }

    /** A stable sort; null sorts after every value ascending, before every value descending. */
    private SolutionBlock orderBy(SolutionBlock in, LeafNode[] keys, boolean[] ascending) {
        // The sort works on int positions, so more than Integer.MAX_VALUE solutions throw
        // ArithmeticException.
        int n = Math.toIntExact(in.getSolutionCount());
        Object[][] values = new Object[n][keys.length];
        EvaluationContextOverSolutionBlock context = new EvaluationContextOverSolutionBlock(ctx, in);
        // Every key is evaluated once per solution before sorting, so the comparator only reads
        // stored values.
        for (int i = 0; i < n; i++) {
            context.setSolution(i);
            for (int k = 0; k < keys.length; k++) {
                values[i][k] = keys[k].evaluate(context);
            }
        }
        int[] order = new int[n];
        Arrays.setAll(order, i -> i);
        // The sort permutes positions, not rows. mergeSort is stable, so solutions equal on all
        // keys keep their input order.
        IntArrays.mergeSort(order, (a, b) -> {
            for (int k = 0; k < keys.length; k++) {
                int c = compare(values[a][k], values[b][k]);
                if (c != 0) {
                    return ascending[k] ? c : -c;
                }
            }
            return 0;
        });
        return copy(in, order, 0, n);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            // If either number is a Double or Float, both compare as doubles, so 2 against 2.5
            // gives -1; otherwise both compare as longs.
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        // Values compare by their natural order only when both have the same class.
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Mixed types fall back to comparing their string forms.
        return a.toString().compareTo(b.toString());
    }

    private SolutionBlock limit(SolutionBlock in, long limit, long offset) {
        int n = Math.toIntExact(in.getSolutionCount());
        // An offset past the end gives an empty result. For example, 10 solutions with offset 3
        // and limit 4 keep positions 3 to 6.
        int from = (int) Math.min(offset, n);
        // A negative limit means no limit.
        int to = limit < 0 ? n : (int) Math.min(n, from + limit);
        return copy(in, null, from, to);
    }

    /** The solutions [from, to) of the block, taken in the given order (null: as they are). */
    private SolutionBlock copy(SolutionBlock in, int[] order, int from, int to) {
        SolutionBlock out = new SolutionBlock(ctx, signature);
        long[] row = new long[signature.size()];
        for (int i = from; i < to; i++) {
            // With an order given, position i reads input solution order[i].
            in.getSolution(order == null ? i : order[i], row);
            out.add(row);
        }
        in.close();
        return out;
    }

    /**
     * Adds solutions to a new block: the current row with a new element in the slot {@code slot}
     * (and a new vertex in {@code toSlot} unless it is -1), kept if the elements differ from those
     * of the distinct slots and the check holds.
     */
    private final class Emitter {
        final SolutionBlock block = new SolutionBlock(ctx, signature);
        /**
         * Callers read each input solution into this buffer before emitting, so emitted rows carry
         * the input's other slots.
         */
        final long[] row = new long[signature.size()];
        /**
         * Evaluates the check over the emitter's own block, so it reads the row just added.
         */
        private final EvaluationContextOverSolutionBlock context = new EvaluationContextOverSolutionBlock(ctx, block);
        private final LeafNode check;
        private final int slot;
        private final int toSlot;
        private final int[] distinctVertices;
        private final int[] distinctEdges;

        Emitter(LeafNode check, int slot, int toSlot, int[] distinctVertices, int[] distinctEdges) {
            this.check = check;
            this.slot = slot;
            this.toSlot = toSlot;
            this.distinctVertices = distinctVertices;
            this.distinctEdges = distinctEdges;
        }

        void emit(long element, int to) {
            // The target vertex is checked against the distinct vertex slots only when a target
            // slot is set.
            if (toSlot >= 0 && !differs(to, distinctVertices)) {
                return;
            }
            if (!differs(element, distinctEdges)) {
                return;
            }
            row[slot] = element;
            if (toSlot >= 0) {
                row[toSlot] = to;
            }
            // The row is added first and removed again if the check fails, because the check
            // evaluates a solution stored in the block.
            block.add(row);
            if (check != null) {
                context.setSolution(block.getSolutionCount() - 1);
                if (!check.evaluateBoolean(context)) {
                    block.removeLast();
                }
            }
        }

        private boolean differs(long element, int[] others) {
            for (int other : others) {
                // A match with any listed slot means the element is already used in this row.
                if (row[other] == element) {
                    return false;
                }
            }
            return true;
        }
    }
}
