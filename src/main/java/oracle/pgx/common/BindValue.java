/*
 * Carries one PGQL bind parameter: its position, its declared property type and its raw value.
 * These can only be set through the constructor; the no-argument constructor leaves index 0 and a
 * null type and value.
 */
package oracle.pgx.common;

import oracle.pgx.common.types.PropertyType;

/**
 * Value bound to one parameter of a prepared PGQL statement. Indexes start at 1.
 */
public class BindValue {

    private int index;
    private PropertyType type;
    private Object value;

    public BindValue() {
    }

    public BindValue(int index, PropertyType type, Object value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public PropertyType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // For index 2 and value 42 this prints $2=42; a null value prints as $2=null.
        return "$" + index + "=" + value;
    }
}
