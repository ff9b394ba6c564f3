/*
 * Named, loadable holder of a runtime GmMap tied to a graph name, recording the map's key and
 * value property types alongside it; the map itself is held through Loadable.
 */
package oracle.pgx.engine.instance;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.map.GmMap;

public class CachedMap extends Loadable<GmMap<?, ?>> {

  private final String graphName;
  private final PropertyType keyType;
  private final PropertyType valType;

  public CachedMap(String name, String graphName, PropertyType keyType, PropertyType valType) {
    super(name);
    this.graphName = graphName;
    this.keyType = keyType;
    this.valType = valType;
  }

  public String getGraphName() {
    return graphName;
  }

  public PropertyType getKeyType() {
    return keyType;
  }

  public PropertyType getValType() {
    return valType;
  }

}
