package oracle.pgx.runtime.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide accounting of the memory handed out by the data structure factories.
 */
public final class UnsafeUtils {

  private static final AtomicLong OFF_HEAP_SIZE = new AtomicLong();

  private static volatile long maxOffHeapMemory = Runtime.getRuntime().maxMemory();

  private UnsafeUtils() {
  }

  /** Bytes currently allocated through the data structure factories. */
  public static long getOffHeapSize() {
    return OFF_HEAP_SIZE.get();
  }

  public static long getMaxOffHeapMemory() {
    return maxOffHeapMemory;
  }

  public static void setMaxOffHeapMemory(long bytes) {
    maxOffHeapMemory = bytes;
  }

  /** Records an allocation (positive) or a release (negative) of the given number of bytes. */
  public static void addOffHeapSize(long bytes) {
    OFF_HEAP_SIZE.addAndGet(bytes);
  }
}
