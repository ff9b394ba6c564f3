/*
 * Named, loadable holder of a graph's mutable scalar value with its property type and dimension.
 * needsDeallocation is true only for a positive dimension, so a scalar with dimension zero needs
 * none.
 */
package oracle.pgx.engine.instance;

import oracle.pgx.common.Mutable;
import oracle.pgx.common.types.PropertyType;

public class CachedScalar extends Loadable<Mutable<?>> {

  private final String graphName;

  private final PropertyType type;

  private final int dimension;

  public CachedScalar(String name, String graphName, PropertyType type, int dimension) {
    super(name);
    this.graphName = graphName;
    this.type = type;
    this.dimension = dimension;
  }

  public PropertyType getType() {
    return type;
  }

  public String getGraphName() {
    return graphName;
  }

  public int getDimension() {
    return dimension;
  }

  @Override
  public boolean needsDeallocation() {
    return dimension > 0;
  }
}
