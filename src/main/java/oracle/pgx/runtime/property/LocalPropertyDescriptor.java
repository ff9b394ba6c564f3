/*
 * Pairs a property of one table with the name, type and nullability a query sees; the descriptor
 * only holds these values and checks none of them against the property.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

/**
 * A property of one table, as a query sees it.
 */
public class LocalPropertyDescriptor {

  private final String name;
  private final PropertyType type;
  /**
   * Stored as given; nothing here enforces it against the property's values.
   */
  private final boolean nullable;
  private final GmProperty<?> property;

  public LocalPropertyDescriptor(String name, PropertyType type, boolean nullable, GmProperty<?> property) {
    this.name = name;
    this.type = type;
    this.nullable = nullable;
    this.property = property;
  }

  public String getName() {
    return name;
  }

  public PropertyType getType() {
    return type;
  }

  public boolean isNullable() {
    return nullable;
  }

  public GmProperty<?> getProperty() {
    return property;
  }
}
