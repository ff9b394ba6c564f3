package oracle.pgx.runtime.util;

import java.util.concurrent.locks.ReentrantLock;

import oracle.pgx.common.util.MemoryResource;

/**
 * A memory resource guarded by a reentrant lock, so it can be freed only while nobody uses it.
 */
public abstract class SynchronizedMemoryResource implements MemoryResource {

  private final ReentrantLock lock = new ReentrantLock();

  public void lock() {
    lock.lock();
  }

  public boolean tryLock() {
    return lock.tryLock();
  }

  public void unlock() {
    lock.unlock();
  }

  @Override
  public abstract void close();
}
