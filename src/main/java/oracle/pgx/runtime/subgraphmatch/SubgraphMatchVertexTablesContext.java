package oracle.pgx.runtime.subgraphmatch;

import java.util.List;

import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;

/**
 * The vertex tables of a query with the label set property and label index of each table (by the
 * table's index; null where a table has none).
 */
public class SubgraphMatchVertexTablesContext extends SubgraphMatchTablesContext<GmVertexTable> {

    public final List<GmStringSetProperty> tablesLabels;
    public final List<GmLabelIndex> tablesLabelIndices;

    public SubgraphMatchVertexTablesContext(SubgraphMatchTablesContext<GmVertexTable> base,
            List<GmStringSetProperty> tablesLabels, List<GmLabelIndex> tablesLabelIndices) {
        super(base);
        this.tablesLabels = tablesLabels;
        this.tablesLabelIndices = tablesLabelIndices;
    }
}
