package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A parsed and resolved query: {@code SELECT projection MATCH vertices and edges [ON graph]
 * [WHERE condition] [ORDER BY keys] [LIMIT n] [OFFSET n]}.
 */
public class GraphQuery {

    private final Projection projection;
    private final String inputGraphName;
    private final List<QueryVertex> vertices;
    private final List<QueryEdge> edges;
    private final QueryExpression where;
    private final List<OrderByElem> orderBy;
    private final long limit;
    private final long offset;

    /**
     * @param inputGraphName the graph named by ON, or null
     * @param where the condition, or null
     * @param limit the row limit, or -1 for none
     */
    public GraphQuery(Projection projection, String inputGraphName, List<QueryVertex> vertices, List<QueryEdge> edges,
            QueryExpression where, List<OrderByElem> orderBy, long limit, long offset) {
        this.projection = projection;
        this.inputGraphName = inputGraphName;
        this.vertices = vertices;
        this.edges = edges;
        this.where = where;
        this.orderBy = orderBy;
        this.limit = limit;
        this.offset = offset;
    }

    public Projection getProjection() {
        return projection;
    }

    public String getInputGraphName() {
        return inputGraphName;
    }

    /** The vertices of the pattern, each once, in order of appearance. */
    public List<QueryVertex> getVertices() {
        return vertices;
    }

    public List<QueryEdge> getEdges() {
        return edges;
    }

    public QueryExpression getWhere() {
        return where;
    }

    public List<OrderByElem> getOrderBy() {
        return orderBy;
    }

    public long getLimit() {
        return limit;
    }

    public long getOffset() {
        return offset;
    }

    static String join(List<?> parts) {
        return parts.stream().map(Object::toString).collect(Collectors.joining(", "));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(projection.toString()).append("\nMATCH ");
        List<Object> paths = new ArrayList<>(edges);
        vertices.stream().filter(v -> edges.stream().noneMatch(e -> e.getSrc() == v || e.getDst() == v)).forEach(paths::add);
        text.append(join(paths));
        if (inputGraphName != null) {
            text.append(" ON ").append(inputGraphName);
        }
        if (where != null) {
            text.append("\nWHERE ").append(where);
        }
        if (!orderBy.isEmpty()) {
            text.append("\nORDER BY ").append(join(orderBy));
        }
        if (limit >= 0) {
            text.append("\nLIMIT ").append(limit);
        }
        if (offset > 0) {
            text.append("\nOFFSET ").append(offset);
        }
        return text.toString();
    }
}
