/*
 * Reports JVM heap and off-heap memory usage in megabytes, either as a deprecated MemoryInfo
 * object or as a JSON tree keyed by the local host name. Heap figures come from Runtime. Used
 * off-heap bytes come from UnsafeUtils, and the off-heap maximum comes from the configuration,
 * from which free off-heap memory is derived.
 */
package oracle.pgx.engine.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.inject.Inject;

import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.util.ConversionHelper;
import oracle.pgx.common.util.PrettyPrint;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Helper to create a {@link MemoryInfo} object from the memory usage of the running server.
 */
public final class MemoryInfoBuilder {

    private final PgxConfig pgxConfig;

    @Inject
    public MemoryInfoBuilder(PgxConfig pgxConfig) {
        this.pgxConfig = pgxConfig;
    }

    /**
     * Create a memory info object
     @deprecated
     * @return the info object */
    @Deprecated
    public MemoryInfo build() {
        // Native analysis and native loaders are both rejected before any figures are read.
        if (pgxConfig.useNativeAnalysis()) {
            throw new UnsupportedOperationException("can't create memory info with "
                    + PgxConfig.Field.USE_NATIVE_ANALYSIS + " set to true");
        }
        if (pgxConfig.useNativeLoaders()) {
            throw new UnsupportedOperationException("can't create memory info with "
                    + PgxConfig.Field.USE_NATIVE_LOADERS + " set to true");
        }
        Runtime rt = Runtime.getRuntime();
        MemoryInfo info = new MemoryInfo();

        info.freeOnHeapMemory = (int) ConversionHelper.toMB(rt.freeMemory());
        info.totalOnHeapMemory = (int) ConversionHelper.toMB(rt.totalMemory());
        info.usedOnHeapMemory = (int) ConversionHelper.toMB(rt.totalMemory() - rt.freeMemory());
        info.maxOnHeapMemory = (int) ConversionHelper.toMB(rt.maxMemory());

        // Converted with MemoryUnit, while the heap figures use ConversionHelper.
        info.usedOffHeapMemory = (int) MemoryUnit.BYTE.toMegabytes(UnsafeUtils.getOffHeapSize());
        // The configured maximum is used as a megabyte figure and is what the used off-heap amount
        // is subtracted from.
        info.availableOffHeapMemory = pgxConfig.getMaxOffHeapSize();
        // For example, a configured 1024 with 300 used gives 724 free.
        info.freeOffHeapMemory = info.availableOffHeapMemory - info.usedOffHeapMemory;

        // A prettified text form of the filled-in info is stored on the object itself.
        info.toString = PrettyPrint.prettify(info);

        return info;
    }

    /**
     *
     * @return This method builds json representation MemoryInfo (JVM heap and off heap)
     * @throws UnknownHostException if the local host name cannot be resolved
     */
    public JsonNode buildToJson() throws UnknownHostException {
        ObjectNode memoryInfo = JsonNodeFactory.instance.objectNode();
        // Resolving the local host name may throw UnknownHostException, which is passed on to the
        // caller.
        String hostName = InetAddress.getLocalHost().getHostName();
        memoryInfo.put(hostName, buildAvailableMemories());
        return memoryInfo;
    }

    private ArrayNode buildAvailableMemories() {
        ArrayNode availableMemories = JsonNodeFactory.instance.arrayNode();
        // The array always holds two entries: the Java heap first, then unmanaged memory.
        availableMemories.add(buildJavaHeap());
        availableMemories.add(buildUnManagedHeap());
        return availableMemories;
    }

    private ObjectNode buildJavaHeap() {
        ObjectNode info = JsonNodeFactory.instance.objectNode();
        Runtime rt = Runtime.getRuntime();
        int free = (int) ConversionHelper.toMB(rt.freeMemory());
        // Free and total are each read once, and used is derived from them, so free plus used
        // equals current exactly; for example, 200 free of 1000 gives 800 used.
        int total = (int) ConversionHelper.toMB(rt.totalMemory());
        info.put("free_heap_mb", free);
        info.put("current_heap_mb", total);
        info.put("used_heap_mb", total - free);
        info.put("maximum_heap_mb", (int) ConversionHelper.toMB(rt.maxMemory()));
        info.put("type", MemoryType.JAVA_HEAP.getName());
        return info;
    }

    private ObjectNode buildUnManagedHeap() {
        ObjectNode info = JsonNodeFactory.instance.objectNode();
        int usedOffHeapMemory = (int) ConversionHelper.toMB(UnsafeUtils.getOffHeapSize());
        int maxOffHeapSize = pgxConfig.getMaxOffHeapSize();
        info.put("used_off_heap_mb", usedOffHeapMemory);
        info.put("maximum_off_heap_mb", maxOffHeapSize);
        // The current off-heap size is reported as the configured maximum, not as a measured
        // value.
        info.put("current_off_heap_mb", maxOffHeapSize);
        // Free off-heap memory is the configured maximum minus the measured usage, both in
        // megabytes.
        info.put("free_off_heap_mb", maxOffHeapSize - usedOffHeapMemory);
        info.put("type", MemoryType.UNMANAGED.getName());
        return info;
    }
}
