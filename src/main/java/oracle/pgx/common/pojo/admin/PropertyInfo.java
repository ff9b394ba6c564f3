package oracle.pgx.common.pojo.admin;

import oracle.pgx.common.types.PropertyType;

/**
 * Admin view of a loaded property.
 */
public class PropertyInfo {

    public String name;
    public PropertyType type;
    /** True for vertex properties, false for edge properties. */
    public boolean nodeProperty;
    /** False for read-only (persistent) properties. */
    public boolean pprivate;
    public long memSize;
    /** Printable form of the other fields. */
    public String toString;

    @Override
    public String toString() {
        return toString;
    }
}
