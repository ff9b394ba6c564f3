package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A vertex of the pattern. Each label constraint is a set of alternatives ({@code :A|B}); a vertex
 * named several times in the pattern must meet every constraint given.
 */
public class QueryVertex extends QueryVariable {

    private final List<Set<String>> labelConstraints = new ArrayList<>();

    public QueryVertex(String name, boolean anonymous) {
        super(name, anonymous);
    }

    public List<Set<String>> getLabelConstraints() {
        return labelConstraints;
    }

    @Override
    public String toString() {
        return "(" + super.toString() + LabelText.of(labelConstraints) + ")";
    }
}
