/*
 * Groups an entity table with an ordered map of its properties keyed by name and with its labels.
 * The property map can later be rebuilt in the order given by a list of property configurations.
 */
package oracle.pgx.engine.instance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.pgx.config.GraphPropertyConfig;

public abstract class CachedEntityTableWithProperties<CachedTable extends CachedEntityTable, Labels extends CachedLabels> {

  protected CachedTable table;
  protected LinkedHashMap<String, CachedProperty> properties;
  protected Labels labels;

  /**
   * Keeps iteration order. A later property with a duplicate name replaces the earlier value but
   * keeps the first one's position, as LinkedHashMap does on a repeated put.
   */
  protected static LinkedHashMap<String, CachedProperty> getPropertyMap(Collection<CachedProperty> properties) {
    LinkedHashMap<String, CachedProperty> propertyMap = new LinkedHashMap<>();
    properties.forEach(p -> {
      propertyMap.put(p.getName(), p);
    });
    return propertyMap;
  }

  public CachedEntityTableWithProperties(CachedTable table, Collection<CachedProperty> properties, Labels labels) {
    this(table, getPropertyMap(properties), labels);
  }

  public CachedEntityTableWithProperties(CachedTable table, LinkedHashMap<String, CachedProperty> properties,
      Labels labels) {
    this.table = table;
    this.properties = properties;
    this.labels = labels;
  }

  public CachedTable getTable() {
    return table;
  }

  public LinkedHashMap<String, CachedProperty> getProperties() {
    return properties;
  }

  public Labels getLabels() {
    return labels;
  }

  /**
   * The new map holds the configured names in config order. Properties not named in the configs
   * are left out, and a configured name with no property maps to null. For example, configs [b, a]
   * over {a, b, c} give {b, a}.
   */
  public void fixPropOrder(List<GraphPropertyConfig> graphPropertyConfigs) {
    LinkedHashMap<String, CachedProperty> orderedProperties = new LinkedHashMap<>();
    graphPropertyConfigs.forEach(propertyConfig -> {
      String propertyName = propertyConfig.getName();
      orderedProperties.put(propertyName, properties.get(propertyName));
    });
    properties = orderedProperties;
  }
}
