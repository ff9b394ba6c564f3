package oracle.pgx.runtime.querycomp.codegen;

import oracle.pgx.runtime.subgraphmatch.ProjectionOperator;

/**
 * A translated query: its root operator and the slots of its variables in the solutions.
 */
public class TranslationResult {

    private final ProjectionOperator operator;
    private final SlotRegister slotRegister;

    public TranslationResult(ProjectionOperator operator, SlotRegister slotRegister) {
        this.operator = operator;
        this.slotRegister = slotRegister;
    }

    public ProjectionOperator getOperator() {
        return operator;
    }

    public SlotRegister getSlotRegister() {
        return slotRegister;
    }
}
