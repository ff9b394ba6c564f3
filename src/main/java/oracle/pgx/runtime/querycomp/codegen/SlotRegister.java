package oracle.pgx.runtime.querycomp.codegen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;

/**
 * The slot of each vertex and edge variable in a solution: the vertices of the pattern first, then
 * its edges, in their order in the query.
 */
public class SlotRegister {

    private final Map<QueryVariable, Integer> slots;
    private final int numVertexSlots;
    private final int numEdgeSlots;

    private SlotRegister(Map<QueryVariable, Integer> slots, int numVertexSlots, int numEdgeSlots) {
        this.slots = slots;
        this.numVertexSlots = numVertexSlots;
        this.numEdgeSlots = numEdgeSlots;
    }

    public static SlotRegister forQuery(GraphQuery query) {
        Map<QueryVariable, Integer> slots = new HashMap<>();
        query.getVertices().forEach(v -> slots.put(v, slots.size()));
        query.getEdges().forEach(e -> slots.put(e, slots.size()));
        return new SlotRegister(slots, query.getVertices().size(), query.getEdges().size());
    }

    /**
     * A register for translating an expression that may read only the given variables, at their
     * slots in the child register.
     */
    public static SlotRegister prepareNewSlotRegister(SlotRegister childSlotRegister, Set<QueryVariable> varsUsed) {
        Map<QueryVariable, Integer> slots = new HashMap<>(childSlotRegister.slots);
        slots.keySet().retainAll(varsUsed);
        return new SlotRegister(slots, childSlotRegister.numVertexSlots, childSlotRegister.numEdgeSlots);
    }

    /** The slot of the variable, or -1 if it has none here. */
    public int getSlot(QueryVariable variable) {
        return slots.getOrDefault(variable, -1);
    }

    /** The signature of solutions with these slots, each spanning all tables. */
    public SolutionBlockSignature getGlobalizedSignature() {
        return new SolutionBlockSignature(Collections.nCopies(numVertexSlots, null), Collections.nCopies(numEdgeSlots, null));
    }
}
