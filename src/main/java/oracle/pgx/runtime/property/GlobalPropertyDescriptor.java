package oracle.pgx.runtime.property;

import java.util.Set;

import oracle.pgx.common.types.PropertyType;

/**
 * A property name across all tables of a kind: the property of each table (null where a table
 * lacks it), the types they have, and the one type if they all agree (else null).
 */
public class GlobalPropertyDescriptor {

  private final String name;
  private final PropertyType type;
  private final Set<PropertyType> types;
  private final boolean nullable;
  private final GmProperty<?>[] properties;

  public GlobalPropertyDescriptor(String name, PropertyType type, Set<PropertyType> types, boolean nullable,
      GmProperty<?>[] properties) {
    this.name = name;
    this.type = type;
    this.types = types;
    this.nullable = nullable;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  public PropertyType getType() {
    return type;
  }

  public Set<PropertyType> getTypes() {
    return types;
  }

  public boolean isNullable() {
    return nullable;
  }

  /** The property of the table with the given index, or null. */
  public GmProperty<?> getProperty(int tableIndex) {
    return properties[tableIndex];
  }

  public GmProperty<?>[] getProperties() {
    return properties;
  }
}
