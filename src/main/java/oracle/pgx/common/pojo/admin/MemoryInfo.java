package oracle.pgx.common.pojo.admin;

/**
 * Admin view of the memory of the engine, in megabytes.
 */
public class MemoryInfo {

    public int freeOnHeapMemory;
    public int totalOnHeapMemory;
    public int usedOnHeapMemory;
    public int maxOnHeapMemory;
    public int usedOffHeapMemory;
    /** Configured maximum of off-heap memory. */
    public int availableOffHeapMemory;
    public int freeOffHeapMemory;
    /** Printable form of the other fields. */
    public String toString;

    @Override
    public String toString() {
        return toString;
    }
}
