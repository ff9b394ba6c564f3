/*
 * Maps a PropertyType to the concrete property class that stores it and allocates it through the
 * given DataStructureFactory. Scalar properties come from allocatePropertyForSize, where only
 * VERTEX and EDGE use the graph, to build a dictionary of its vertex or edge tables. Vector
 * properties come from allocateVectorPropertyForSize, which supports the four numeric types only.
 * Types missing from a switch are rejected with UnsupportedOperationException rather than given a
 * fallback class.
 */
package oracle.pgx.runtime.property;

import java.util.Collections;
import java.util.Date;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableDictionary;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableDictionary;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectProperty;

/**
 * Allocates properties of a given type and size. Numbers start at 0, booleans at false, vertex and
 * edge references at -1, strings at "" and other objects at null.
 */
public final class JavaPropertyFactory {

  private JavaPropertyFactory() {
  }

  /**
   * Without a graph, VERTEX and EDGE properties get a table dictionary over an empty list; every
   * other type is unaffected.
   */
  public static GmProperty<?> allocatePropertyForSize(DataStructureFactory factory, PropertyType type, long size) {
    return allocatePropertyForSize(factory, null, type, size);
  }

  /** Vertex and edge properties of a graph know the graph's vertex or edge tables. */
  public static GmProperty<?> allocatePropertyForSize(DataStructureFactory factory, GmGraph graph, PropertyType type,
      long size) {
    // Each case builds a fresh property; for example STRING with size 3 gives a GmStringProperty
    // whose three slots hold "".
    switch (type) {
      case INTEGER:
        return new IntegerProperty(factory, size);
      case LONG:
        return new LongProperty(factory, size);
      case FLOAT:
        return new FloatProperty(factory, size);
      case DOUBLE:
        return new DoubleProperty(factory, size);
      case BOOLEAN:
        return new GmBooleanProperty(factory, size);
      case STRING:
        return new GmStringProperty(factory, size);
      case VERTEX:
        // The null check keeps a graph-less call from dereferencing graph; the values start at -1
        // inside GmNodeProperty.
        return new GmNodeProperty<GmVertexTable>(factory, size, new GmVertexTableDictionary(
            graph == null ? Collections.emptyList() : graph.getVertexTables()));
      case EDGE:
        // Same pattern as VERTEX, over the graph's edge tables; values start at -1 inside
        // GmEdgeProperty.
        return new GmEdgeProperty<GmEdgeTable>(factory, size, new GmEdgeTableDictionary(
            graph == null ? Collections.emptyList() : graph.getEdgeTables()));
      case DATE:
        // DATE has no dedicated subclass, so it is a plain GmObjectProperty tagged with the DATE
        // type.
        return new GmObjectProperty<Date>(factory, PropertyType.DATE, size);
      case LOCAL_DATE:
        return new GmLocalDateProperty(factory, size);
      case TIME:
        return new GmTimeProperty(factory, size);
      case TIMESTAMP:
        return new GmTimestampProperty(factory, size);
      case TIME_WITH_TIMEZONE:
        return new GmTimeWithTimezoneProperty(factory, size);
      case TIMESTAMP_WITH_TIMEZONE:
        return new GmTimestampWithTimezoneProperty(factory, size);
      case POINT2D:
        return new GmPoint2DProperty(factory, size);
      case RO_STRING_SET:
        // RO_STRING_SET gives a property whose slots start as the empty set, as used for vertex
        // labels.
        return new GmStringSetProperty(factory, size);
      default:
        // Any type not listed above fails here at allocation time instead of producing a property
        // of the wrong kind.
        throw new UnsupportedOperationException("unsupported property type " + type);
    }
  }

  /** A property of numeric vectors of the given dimension. */
  public static GmProperty<?> allocateVectorPropertyForSize(DataStructureFactory factory, PropertyType type, long size,
      int dimension) {
    // Each row holds dimension values of the numeric type; the vector classes decide the layout.
    switch (type) {
      case INTEGER:
        return new IntVectProperty(factory, size, dimension);
      case LONG:
        return new LongVectProperty(factory, size, dimension);
      case FLOAT:
        return new FloatVectProperty(factory, size, dimension);
      case DOUBLE:
        return new DoubleVectProperty(factory, size, dimension);
      default:
        // Non-numeric types, such as STRING or BOOLEAN, cannot be vectors and are rejected.
        throw new UnsupportedOperationException("unsupported vector property type " + type);
    }
  }
}
