package oracle.pgx.runtime;

import java.util.Collection;
import java.util.Map;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * Base of the vertex, edge and row tables with properties. Properties are indexed by the index of
 * the entity in the table. A table built with {@code ownsTable} false shares its entity table with
 * another one and leaves it open on close.
 */
public abstract class GmEntityTableWithProperties<T extends EntityTable> implements EntityTableWithProperties<T> {

  private final T table;
  private PropertyMap properties;
  private final boolean ownsTable;

  protected GmEntityTableWithProperties(T table, PropertyMap properties, boolean ownsTable) {
    this.table = table;
    this.properties = properties == null ? new PropertyMap() : properties;
    this.ownsTable = ownsTable;
  }

  @Override
  public T getEntityTable() {
    return table;
  }

  public long numElements() {
    return table.numElements();
  }

  public Collection<GmProperty<?>> getProperties() {
    return properties.values();
  }

  @Override
  public PropertyMap getPropertiesWithNames() {
    return properties;
  }

  public void setPropertiesWithNames(Map<String, GmProperty<?>> properties) {
    this.properties = properties instanceof PropertyMap ? (PropertyMap) properties : new PropertyMap(properties);
  }

  public GmProperty<?> getProperty(String name) {
    return properties.get(name);
  }

  public void addPropertyByName(String name, GmProperty<?> property) {
    properties.put(name, property);
  }

  @Override
  public long getSizeInBytes() {
    long size = table.getSizeInBytes();
    for (GmProperty<?> property : properties.values()) {
      size += property.getSizeInBytes();
    }
    GmProperty<?> labels = getLabels();
    return labels == null ? size : size + labels.getSizeInBytes();
  }

  @Override
  public void close() {
    if (ownsTable && table instanceof MemoryResource) {
      ((MemoryResource) table).close();
    }
  }
}
