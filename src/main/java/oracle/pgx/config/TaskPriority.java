package oracle.pgx.config;

/**
 * Priority of a class of analysis tasks under the enterprise scheduler; a higher value runs first.
 */
public enum TaskPriority {
    LOW(0),
    MEDIUM(1),
    HIGH(2);

    private final int priorityValue;

    TaskPriority(int priorityValue) {
        this.priorityValue = priorityValue;
    }

    public int getPriorityValue() {
        return priorityValue;
    }
}
