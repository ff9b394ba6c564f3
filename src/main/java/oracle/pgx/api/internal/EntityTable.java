/*
 * Base for vertex and edge tables: a fixed name and read-only flag, a label set later, and
 * properties by name in insertion order.
 */
package oracle.pgx.api.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A vertex or edge table of a graph result, with its label and its properties by name.
 */
public abstract class EntityTable {

    private final String name;
    private final boolean readOnly;
    private Property label;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    protected EntityTable(String name, boolean readOnly) {
        this.name = name;
        this.readOnly = readOnly;
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Property getLabel() {
        return label;
    }

    public void setLabel(Property label) {
        this.label = label;
    }

    /**
     * Returns the backing map; Graph copies its entries only at the moment the table is added.
     */
    public Map<String, Property> getProperties() {
        return properties;
    }

    /**
     * A repeated name replaces the property but keeps its first position.
     */
    public void addProperty(String name, Property property) {
        properties.put(name, property);
    }
}
