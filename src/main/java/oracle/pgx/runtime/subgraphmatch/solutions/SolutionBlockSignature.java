package oracle.pgx.runtime.subgraphmatch.solutions;

import java.util.List;

/**
 * The layout of the solutions of a block: the table of each vertex slot and of each edge slot. A
 * null entry means the slot may hold an element of any table (a globalized block). Vertex slots
 * come first, then edge slots.
 */
public final class SolutionBlockSignature {

    private final List<?> vertexTables;
    private final List<?> edgeTables;

    public SolutionBlockSignature(List<?> vertexTables, List<?> edgeTables) {
        this.vertexTables = vertexTables;
        this.edgeTables = edgeTables;
    }

    /** Number of slots of a solution. */
    public int size() {
        return vertexTables.size() + edgeTables.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SolutionBlockSignature && vertexTables.equals(((SolutionBlockSignature) o).vertexTables)
                && edgeTables.equals(((SolutionBlockSignature) o).edgeTables);
    }

    @Override
    public int hashCode() {
        return 31 * vertexTables.hashCode() + edgeTables.hashCode();
    }
}
