package oracle.pgx.runtime.util.arrays;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.util.MemoryResource;

/**
 * A factory that counts what it hands out, so a failed task can give all of it back on close.
 */
public class UnsafeAllocationWrapper extends DataStructureFactory implements MemoryResource {

  private final DataStructureFactory delegate;
  private final AtomicLong allocated = new AtomicLong();

  public UnsafeAllocationWrapper(DataStructureFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  protected void account(long bytes) {
    allocated.addAndGet(bytes);
    delegate.account(bytes);
  }

  /** Bytes allocated through this wrapper and not given back yet. */
  public long getAllocatedBytes() {
    return allocated.get();
  }

  @Override
  public void close() {
    delegate.account(-allocated.getAndSet(0));
  }
}
