package oracle.pgx.runtime.subgraphmatch;

import java.util.List;
import java.util.Map;

import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;

/**
 * The vertex or edge tables a query sees: each table with its dense index, the properties of each
 * table (by that index) and every property name globalized across the tables.
 */
public class SubgraphMatchTablesContext<T extends EntityTable> {

    public final Map<String, T> tableMap;
    public final Map<T, Integer> tableIndexMap;
    public final List<Map<String, LocalPropertyDescriptor>> tablesPropertyMaps;
    public final Map<String, GlobalPropertyDescriptor> globalizedTablesPropertyDescriptors;

    public SubgraphMatchTablesContext(Map<String, T> tableMap, Map<T, Integer> tableIndexMap,
            List<Map<String, LocalPropertyDescriptor>> tablesPropertyMaps,
            Map<String, GlobalPropertyDescriptor> globalizedTablesPropertyDescriptors) {
        this.tableMap = tableMap;
        this.tableIndexMap = tableIndexMap;
        this.tablesPropertyMaps = tablesPropertyMaps;
        this.globalizedTablesPropertyDescriptors = globalizedTablesPropertyDescriptors;
    }

    protected SubgraphMatchTablesContext(SubgraphMatchTablesContext<T> base) {
        this(base.tableMap, base.tableIndexMap, base.tablesPropertyMaps, base.globalizedTablesPropertyDescriptors);
    }
}
