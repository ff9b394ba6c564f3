package oracle.pgx.runtime.queryplan;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.common.types.OperationType;

/**
 * A node of the plan of a query: what the step does, the pattern it handles, its estimated
 * cumulative cost and its estimated number of solutions. Each step knows the query variables that
 * are bound once it has run. The kinds of step are the nested classes.
 */
public abstract class QueryPlan {

    private final OperationType operatorType;
    private final List<QueryVariable> boundVariables;
    private final double cost;
    private final double cardinality;

    QueryPlan(OperationType operatorType, List<QueryVariable> boundVariables, double cost, double cardinality) {
        this.operatorType = operatorType;
        this.boundVariables = boundVariables;
        this.cost = cost;
        this.cardinality = cardinality;
    }

    public OperationType getOperatorType() {
        return operatorType;
    }

    /** The part of the query this step handles, as text. */
    public abstract String patternInfo();

    public double getCost() {
        return cost;
    }

    public double getCardinality() {
        return cardinality;
    }

    /** The vertices and edges bound once this step has run. */
    public List<QueryVariable> getBoundVariables() {
        return boundVariables;
    }

    /** A step that works on the solutions of one child (left) or two. */
    public abstract static class NonLeafPlan extends QueryPlan {

        private final QueryPlan leftChild;
        private final QueryPlan rightChild;

        NonLeafPlan(OperationType operatorType, QueryPlan leftChild, QueryPlan rightChild, List<QueryVariable> bound,
                double cost, double cardinality) {
            super(operatorType, bound, cost, cardinality);
            this.leftChild = leftChild;
            this.rightChild = rightChild;
        }

        public QueryPlan getLeftChild() {
            return leftChild;
        }

        public QueryPlan getRightChild() {
            return rightChild;
        }
    }

    /** Binds a vertex to every vertex of the graph that has its labels. */
    public static final class VertexMatch extends QueryPlan {
        private final QueryVertex vertex;

        public VertexMatch(QueryVertex vertex, double cost, double cardinality) {
            super(OperationType.VERTEX_MATCH, List.of(vertex), cost, cardinality);
            this.vertex = vertex;
        }

        public QueryVertex getVertex() {
            return vertex;
        }

        @Override
        public String patternInfo() {
            return vertex.toString();
        }
    }

    /**
     * Follows an edge from its bound end {@code from}: binds the edge and the other end
     * (NEIGHBOR_MATCH), or, when both ends are bound, just the edge (EDGE_MATCH). Under
     * isomorphism a new vertex or edge must differ from every one already bound.
     */
    public static final class EdgeMatch extends NonLeafPlan {
        private final QueryEdge edge;
        private final QueryVertex from;
        private final boolean isomorphic;

        public EdgeMatch(QueryPlan child, QueryEdge edge, QueryVertex from, boolean isomorphic, double cost, double cardinality) {
            super(child.getBoundVariables().contains(other(edge, from)) ? OperationType.EDGE_MATCH : OperationType.NEIGHBOR_MATCH,
                    child, null, bind(child.getBoundVariables(), edge, other(edge, from)), cost, cardinality);
            this.edge = edge;
            this.from = from;
            this.isomorphic = isomorphic;
        }

        public QueryEdge getEdge() {
            return edge;
        }

        public QueryVertex getFrom() {
            return from;
        }

        public QueryVertex getTo() {
            return other(edge, from);
        }

        public boolean isIsomorphic() {
            return isomorphic;
        }

        @Override
        public String patternInfo() {
            return edge.toString();
        }
    }

    /** Keeps the solutions for which a condition holds. */
    public static final class Filter extends NonLeafPlan {
        private final QueryExpression condition;

        public Filter(QueryPlan child, QueryExpression condition, double cost, double cardinality) {
            super(OperationType.FILTER, child, null, child.getBoundVariables(), cost, cardinality);
            this.condition = condition;
        }

        public QueryExpression getCondition() {
            return condition;
        }

        @Override
        public String patternInfo() {
            return condition.toString();
        }
    }

    /** Combines every solution of the left child with every solution of the right one. */
    public static final class CartesianProduct extends NonLeafPlan {
        private final boolean isomorphic;

        public CartesianProduct(QueryPlan left, QueryPlan right, boolean isomorphic, double cost, double cardinality) {
            super(OperationType.CARTESIAN_PRODUCT, left, right, bind(left.getBoundVariables(),
                    right.getBoundVariables().toArray(new QueryVariable[0])), cost, cardinality);
            this.isomorphic = isomorphic;
        }

        public boolean isIsomorphic() {
            return isomorphic;
        }

        @Override
        public String patternInfo() {
            return "";
        }
    }

    /** Sorts the solutions. */
    public static final class OrderBy extends NonLeafPlan {
        private final List<OrderByElem> elements;

        public OrderBy(QueryPlan child, List<OrderByElem> elements, double cost) {
            super(OperationType.ORDER_BY, child, null, child.getBoundVariables(), cost, child.getCardinality());
            this.elements = elements;
        }

        public List<OrderByElem> getElements() {
            return elements;
        }

        @Override
        public String patternInfo() {
            return elements.stream().map(Object::toString).collect(Collectors.joining(", "));
        }
    }

    /** Skips the first {@code offset} solutions and keeps at most {@code limit} (all if negative). */
    public static final class Limit extends NonLeafPlan {
        private final long limit;
        private final long offset;

        public Limit(QueryPlan child, long limit, long offset, double cardinality) {
            super(OperationType.LIMIT, child, null, child.getBoundVariables(), child.getCost(), cardinality);
            this.limit = limit;
            this.offset = offset;
        }

        public long getLimit() {
            return limit;
        }

        public long getOffset() {
            return offset;
        }

        @Override
        public String patternInfo() {
            return ((limit >= 0 ? "LIMIT " + limit + " " : "") + (offset > 0 ? "OFFSET " + offset : "")).trim();
        }
    }

    /** The root: the result columns, evaluated over the solutions of its child. */
    public static final class Project extends NonLeafPlan {
        private final List<ExpAsVar> elements;

        public Project(QueryPlan child, List<ExpAsVar> elements, double cost) {
            super(OperationType.PROJECT, child, null, child.getBoundVariables(), cost, child.getCardinality());
            this.elements = elements;
        }

        @Override
        public String patternInfo() {
            return elements.stream().map(Object::toString).collect(Collectors.joining(", "));
        }
    }

    static QueryVertex other(QueryEdge edge, QueryVertex end) {
        return edge.getSrc() == end ? edge.getDst() : edge.getSrc();
    }

    private static List<QueryVariable> bind(List<QueryVariable> bound, QueryVariable... variables) {
        List<QueryVariable> result = new ArrayList<>(bound);
        for (QueryVariable variable : variables) {
            if (!result.contains(variable)) {
                result.add(variable);
            }
        }
        return result;
    }
}
