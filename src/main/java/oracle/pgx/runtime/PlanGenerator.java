/*
 * generatePlan keeps three working collections that shrink as the plan grows. The set of unbound
 * vertices drives the outer loop, the list of remaining edges feeds bestEdgeStep, and the list of
 * conjuncts is consumed by filter. Every plan node gets its cost and cardinality from the node
 * below it plus the statistics, so estimates accumulate bottom-up. The isomorphism flag is passed
 * to each edge match and each cartesian product.
 */
package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.runtime.querycomp.StatisticsStoreImpl;
import oracle.pgx.runtime.querycomp.codegen.CodeGeneratorUtil;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.queryplan.QueryPlanException;

/**
 * Makes the plan of a query, greedily: a connected part of the pattern starts at its vertex with
 * the fewest estimated matches and grows by the edge step that yields the fewest estimated
 * solutions; an edge whose ends are both bound is checked (EDGE_MATCH), otherwise followed
 * (NEIGHBOR_MATCH). Separate parts are joined by a cartesian product. Each conjunct of the WHERE
 * condition is a FILTER right after the step that binds its last variable. ORDER BY, LIMIT/OFFSET
 * and the projection come on top, in this order.
 */
public class PlanGenerator {

    /**
     * An equality filter is estimated to keep 10% of its rows and any other condition 50%.
     */
    private static final double EQUALITY_SELECTIVITY = 0.1;
    private static final double CONDITION_SELECTIVITY = 0.5;

    private final StatisticsStoreImpl statistics;

    public PlanGenerator(StatisticsStoreImpl statistics) {
        this.statistics = statistics;
    }

    public QueryPlan generatePlan(GraphQuery query, PatternMatchingSemantic patternMatchingSemantic, BaseTaskContext origin)
            throws QueryPlanException {
        boolean isomorphic = patternMatchingSemantic == PatternMatchingSemantic.ISOMORPHISM;
        List<QueryExpression> conjuncts = new ArrayList<>();
        splitConjuncts(query.getWhere(), conjuncts);
        // Insertion order makes ties in the start-vertex choice go to the vertex that comes first
        // in the query, because the stream's min keeps the first of equal elements.
        Set<QueryVertex> unbound = new LinkedHashSet<>(query.getVertices());
        List<QueryEdge> edges = new ArrayList<>(query.getEdges());
        QueryPlan plan = null;
        while (!unbound.isEmpty()) {
            QueryVertex start = unbound.stream()
                    .min(Comparator.comparingDouble(v -> statistics.getVertexCount(v.getLabelConstraints()))).get();
            unbound.remove(start);
            // Conditions on the start vertex alone are applied before any edge is followed.
            QueryPlan part = filter(vertexMatch(start), conjuncts);
            QueryPlan.EdgeMatch step;
            // The loop ends when no remaining edge touches the part. Each matched edge is removed,
            // so every edge is matched once.
            while ((step = bestEdgeStep(part, edges, isomorphic)) != null) {
                edges.remove(step.getEdge());
                // Has no effect when the step only checks an edge between two vertices that are
                // already bound.
                unbound.remove(step.getTo());
                part = filter(step, conjuncts);
            }
            // Filtering after the product places the conditions that span the earlier parts and
            // this part.
            plan = plan == null ? part : filter(cartesianProduct(plan, part, isomorphic), conjuncts);
        }
        // A conjunct is left over only if it uses a variable that no match binds.
        if (!conjuncts.isEmpty()) {
            throw new QueryPlanException("cannot place the condition " + conjuncts.get(0));
        }
        if (!query.getOrderBy().isEmpty()) {
            // Sorting is estimated at n·log2(n+1). For example, 1023 rows add 1023 × 10 = 10230 to
            // the cost.
            plan = new QueryPlan.OrderBy(plan, query.getOrderBy(),
                    plan.getCost() + plan.getCardinality() * log2(plan.getCardinality() + 1));
        }
        // A negative limit means no limit, so this node is added only for a real limit or a
        // positive offset.
        if (query.getLimit() >= 0 || query.getOffset() > 0) {
            plan = limit(plan, query.getLimit(), query.getOffset());
        }
        // The projection adds one unit of cost per row.
        return new QueryPlan.Project(plan, query.getProjection().getElements(), plan.getCost() + plan.getCardinality());
    }

    private QueryPlan.EdgeMatch bestEdgeStep(QueryPlan part, List<QueryEdge> edges, boolean isomorphic) {
        QueryPlan.EdgeMatch best = null;
        for (QueryEdge edge : edges) {
            // If both ends are bound, the step starts at the source.
            QueryVertex from = part.getBoundVariables().contains(edge.getSrc()) ? edge.getSrc()
                    : part.getBoundVariables().contains(edge.getDst()) ? edge.getDst() : null;
            if (from != null) {
                QueryPlan.EdgeMatch step = edgeMatch(part, edge, from, isomorphic);
                // Strictly less, so on equal cardinality the earlier edge in the list is kept.
                if (best == null || step.getCardinality() < best.getCardinality()) {
                    best = step;
                }
            }
        }
        return best;
    }

    private QueryPlan vertexMatch(QueryVertex vertex) {
        return new QueryPlan.VertexMatch(vertex, statistics.getNumVertices(), statistics.getVertexCount(vertex.getLabelConstraints()));
    }

    /**
     * Following an edge scans the edges of each bound vertex; checking an edge between two bound
     * vertices searches them.
     */
    private QueryPlan.EdgeMatch edgeMatch(QueryPlan child, QueryEdge edge, QueryVertex from, boolean isomorphic) {
        double numVertices = statistics.getNumVertices();
        // An undirected edge can be followed in both directions, so it counts twice per vertex.
        double directions = edge.isDirected() ? 1 : 2;
        double in = child.getCardinality();
        // For example, 1000 vertices and 5000 edges, undirected, gives 2 × 5000 / 1000 = 10 edges
        // per vertex. If 2000 of those edges match the label, 4 matching edges per vertex.
        double edgesPerVertex = directions * statistics.getNumEdges() / numVertices;
        double matchingEdgesPerVertex = directions * statistics.getEdgeCount(edge.getLabelConstraints()) / numVertices;
        QueryVertex to = edge.getSrc() == from ? edge.getDst() : edge.getSrc();
        double cost;
        double cardinality;
        if (child.getBoundVariables().contains(to)) {
            // Checking is a search with cost log2(edgesPerVertex + 2) per input row; the +2 keeps
            // the cost positive when there are no edges. With the numbers above and 100 input
            // rows, cost grows by about 100 × log2(12) ≈ 358. The output is 100 × 4 / 1000 = 0.4
            // rows, because only the one bound target counts.
            cost = child.getCost() + in * log2(edgesPerVertex + 2);
            cardinality = in * matchingEdgesPerVertex / numVertices;
        } else {
            // Following scans every edge of each row. With the same numbers this costs 100 × 10 =
            // 1000, and with an unconstrained target count of 1000 the output is 100 × 4 × 1000 /
            // 1000 = 400 rows.
            cost = child.getCost() + in * edgesPerVertex;
            cardinality = in * matchingEdgesPerVertex * statistics.getVertexCount(to.getLabelConstraints()) / numVertices;
        }
        return new QueryPlan.EdgeMatch(child, edge, from, isomorphic, cost, cardinality);
    }

    private static QueryPlan cartesianProduct(QueryPlan left, QueryPlan right, boolean isomorphic) {
        // The product costs both inputs plus one unit per output pair.
        double cardinality = left.getCardinality() * right.getCardinality();
        return new QueryPlan.CartesianProduct(left, right, isomorphic, left.getCost() + right.getCost() + cardinality, cardinality);
    }

    private static QueryPlan limit(QueryPlan plan, long limit, long offset) {
        // An offset past the estimated rows gives 0, not a negative count.
        double rest = Math.max(0, plan.getCardinality() - offset);
        return new QueryPlan.Limit(plan, limit, offset, limit < 0 ? rest : Math.min(rest, limit));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    /** Puts a filter on the plan for each conjunct whose variables the plan binds, removing it. */
    private static QueryPlan filter(QueryPlan plan, List<QueryExpression> conjuncts) {
        Iterator<QueryExpression> it = conjuncts.iterator();
        while (it.hasNext()) {
            QueryExpression conjunct = it.next();
            // A conjunct that uses no variables passes this test on the first plan it meets,
            // because containsAll of an empty set is true.
            if (plan.getBoundVariables().containsAll(CodeGeneratorUtil.getVarsUsed(conjunct))) {
                boolean equality = conjunct instanceof QueryExpression.Binary
                        && ((QueryExpression.Binary) conjunct).getOperator() == QueryExpression.Operator.EQ;
                double selectivity = equality ? EQUALITY_SELECTIVITY : CONDITION_SELECTIVITY;
                // A filter costs one unit per input row.
                plan = new QueryPlan.Filter(plan, conjunct, plan.getCost() + plan.getCardinality(),
                        plan.getCardinality() * selectivity);
                // Removing the conjunct places it exactly once and leaves in the list only what
                // generatePlan reports as unplaceable.
                it.remove();
            }
        }
        return plan;
    }

    /**
     * Flattens a tree of AND nodes into its leaves from left to right. A null condition adds
     * nothing.
     */
    private static void splitConjuncts(QueryExpression condition, List<QueryExpression> conjuncts) {
        if (condition instanceof QueryExpression.Binary
                && ((QueryExpression.Binary) condition).getOperator() == QueryExpression.Operator.AND) {
            splitConjuncts(((QueryExpression.Binary) condition).getLeft(), conjuncts);
            splitConjuncts(((QueryExpression.Binary) condition).getRight(), conjuncts);
        } else if (condition != null) {
            conjuncts.add(condition);
        }
    }
}
