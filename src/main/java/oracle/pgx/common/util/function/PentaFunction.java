package oracle.pgx.common.util.function;

/**
 * A function of five arguments.
 */
@FunctionalInterface
public interface PentaFunction<A, B, C, D, E, R> {

    R apply(A a, B b, C c, D d, E e);
}
