package oracle.pgx.runtime.subgraphmatch;

import java.util.List;

import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * The edge tables of a query with the label property of each table (by the table's index; null
 * where a table has none).
 */
public class SubgraphMatchEdgeTablesContext extends SubgraphMatchTablesContext<GmEdgeTable> {

    public final List<GmStringProperty> tablesLabels;

    public SubgraphMatchEdgeTablesContext(SubgraphMatchTablesContext<GmEdgeTable> base,
            List<GmStringProperty> tablesLabels) {
        super(base);
        this.tablesLabels = tablesLabels;
    }
}
