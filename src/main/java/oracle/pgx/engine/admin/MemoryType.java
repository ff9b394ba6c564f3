package oracle.pgx.engine.admin;

/**
 * The kinds of memory the engine reports on.
 */
public enum MemoryType {
    JAVA_HEAP("java_heap"),
    UNMANAGED("unmanaged");

    private final String name;

    MemoryType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
