package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An edge of the pattern from {@code src} to {@code dst}; an undirected one ({@code -[e]-})
 * matches edges of either direction.
 */
public class QueryEdge extends QueryVariable {

    private final QueryVertex src;
    private final QueryVertex dst;
    private final boolean directed;
    private final List<Set<String>> labelConstraints = new ArrayList<>();

    public QueryEdge(String name, boolean anonymous, QueryVertex src, QueryVertex dst, boolean directed) {
        super(name, anonymous);
        this.src = src;
        this.dst = dst;
        this.directed = directed;
    }

    public QueryVertex getSrc() {
        return src;
    }

    public QueryVertex getDst() {
        return dst;
    }

    public boolean isDirected() {
        return directed;
    }

    public List<Set<String>> getLabelConstraints() {
        return labelConstraints;
    }

    @Override
    public String toString() {
        return src + " -[" + super.toString() + LabelText.of(labelConstraints) + "]-" + (directed ? "> " : " ") + dst;
    }
}
