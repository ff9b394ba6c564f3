/*
 * Binds GmObjectProperty to Point2D values under the POINT2D type; slots start as the factory's
 * object array gives them.
 */
package oracle.pgx.runtime.property;

import java.awt.geom.Point2D;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * A property of Point2D values.
 */
public class GmPoint2DProperty extends GmObjectProperty<Point2D> {

  public GmPoint2DProperty(DataStructureFactory factory, long size) {
    super(factory, PropertyType.POINT2D, size);
  }
}
