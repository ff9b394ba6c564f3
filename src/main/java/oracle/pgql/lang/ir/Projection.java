package oracle.pgql.lang.ir;

import java.util.List;

/**
 * The SELECT clause: the columns of the result, in order.
 */
public class Projection {

    private final List<ExpAsVar> elements;

    public Projection(List<ExpAsVar> elements) {
        this.elements = elements;
    }

    public List<ExpAsVar> getElements() {
        return elements;
    }

    @Override
    public String toString() {
        return "SELECT " + GraphQuery.join(elements);
    }
}
