package oracle.pgql.lang.ir;

/**
 * A named thing of a query: a vertex or an edge of the pattern, or a projected expression.
 * Variables are compared by identity; an anonymous one gets a generated name.
 */
public abstract class QueryVariable {

    private final String name;
    private final boolean anonymous;

    protected QueryVariable(String name, boolean anonymous) {
        this.name = name;
        this.anonymous = anonymous;
    }

    public String getName() {
        return name;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    @Override
    public String toString() {
        return anonymous ? "" : name;
    }
}
