package oracle.pgx.common;

import java.awt.geom.Point2D;

/**
 * Mutable holder of a {@link Point2D}, a point in the plane.
 */
public class MutablePoint2D extends MutableValue<Point2D> {

    public MutablePoint2D() {
        super(null);
    }

    public MutablePoint2D(Point2D value) {
        super(value);
    }
}
