/*
 * The flag, not a null check, tells which side is set, so a left or right value may itself be
 * null. The two factories are the only way to build one, and each getter throws
 * IllegalStateException when asked for the other side.
 */
package oracle.pgx.common;

/**
 * Holds exactly one of two values: a left or a right one.
 */
public final class Either<L, R> {

    private final L left;
    private final R right;
    /**
     * Decides the side; the slot that is not used is always null.
     */
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, false);
    }

    public boolean isLeft() {
        return isLeft;
    }

    public L getLeft() {
        // Tests the flag rather than the value, so left(null).getLeft() returns null instead of
        // failing.
        if (!isLeft) {
            throw new IllegalStateException("Either holds a right value");
        }
        return left;
    }

    public R getRight() {
        if (isLeft) {
            throw new IllegalStateException("Either holds a left value");
        }
        return right;
    }

    @Override
    public String toString() {
        return isLeft ? "Left(" + left + ")" : "Right(" + right + ")";
    }
}
