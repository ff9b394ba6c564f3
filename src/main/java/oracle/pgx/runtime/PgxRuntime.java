package oracle.pgx.runtime;

import java.util.concurrent.ForkJoinPool;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.UnsafeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runtime's thread pool for parallel loops and its memory limit.
 */
public final class PgxRuntime {

  private static final Logger LOG = LoggerFactory.getLogger(PgxRuntime.class);

  private static int parallelism = Runtime.getRuntime().availableProcessors();
  private static ForkJoinPool pool;

  private PgxRuntime() {
  }

  /** Shuts the pool down and starts a new one with the given configuration. */
  public static synchronized void restart(RuntimeConfig config) {
    shutdown();
    if (config.getParallelism() > 0) {
      parallelism = config.getParallelism();
    }
    if (config.getMaxOffHeapSize() > 0) {
      UnsafeUtils.setMaxOffHeapMemory(config.getMaxOffHeapSize() * 1024L * 1024L);
    }
    LOG.debug("runtime started with parallelism {}", parallelism);
  }

  public static synchronized void shutdown() {
    if (pool != null) {
      pool.shutdown();
      pool = null;
    }
  }

  public static int getParallelism() {
    return parallelism;
  }

  /** The pool parallel loops run in; started on first use. */
  public static synchronized ForkJoinPool getPool() {
    if (pool == null) {
      pool = new ForkJoinPool(parallelism);
    }
    return pool;
  }
}
