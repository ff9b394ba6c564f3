/*
 * Immutable pair compared by both of its parts, so it can serve as a map key. Null parts are
 * allowed in equals, hashCode and toString.
 */
package oracle.pgx.common;

import java.util.Objects;

/**
 * Two values of possibly different types.
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // Only another Pair can be equal; type arguments are erased, so pairs with equal parts
        // match whatever their declared types.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // Prints as (1, x) for parts 1 and x.
        return "(" + first + ", " + second + ")";
    }
}
