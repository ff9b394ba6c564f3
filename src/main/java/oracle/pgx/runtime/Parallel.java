/*
 * Both foreach variants call run, and the stateless variant passes a null state. run sizes the
 * workers and segments from the length of the range and the runtime's parallelism, and the workers
 * share one cursor. After every worker has returned, run throws the failure that was recorded
 * first.
 */
package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import oracle.pgx.common.ParallelExecutionException;

/**
 * Runs parallel loops on the runtime's pool. Workers take segments of the range one after the
 * other; a failure in any segment stops the others from taking more and is thrown as a
 * {@link ParallelExecutionException}.
 */
public final class Parallel {

  private static final long MIN_SEGMENT = 1024;

  private Parallel() {
  }

  private interface Body<S> {
    void run(long from, long to, S state) throws InterruptedException;
  }

  public static void foreach(ThreadPool.ForEachLong loop) {
    run(loop.from, loop.to, () -> null, (from, to, state) -> loop.doSegment(from, to));
  }

  public static <S> void foreach(ThreadPool.ForEachLongWithState<S> loop) {
    run(loop.from, loop.to, loop::threadInit, loop::doSegment);
  }

  private static <S> void run(long from, long to, Supplier<S> init, Body<S> body) {
    long n = to - from;
    if (n <= 0) {
      return;
    }
    // One worker for each 1024 elements, at most the parallelism. For example, 1,000,000 elements
    // with parallelism 8 gives 8 workers.
    int workers = (int) Math.max(1, Math.min(PgxRuntime.getParallelism(), n / MIN_SEGMENT));
    // About eight segments per worker and never fewer than 1024 elements each; the example above
    // gets segments of 15625.
    long segment = Math.max(MIN_SEGMENT, n / (workers * 8L));
    AtomicLong next = new AtomicLong(from);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Runnable worker = () -> {
      try {
        // Each worker builds its state once and reuses it for every segment it takes.
        S state = init.get();
        long start;
        while (failure.get() == null && (start = next.getAndAdd(segment)) < to) {
          body.run(start, Math.min(to, start + segment), state);
        }
      } catch (Throwable t) {
        // Only the first failure is kept, and later ones are dropped.
        failure.compareAndSet(null, t);
      }
    };
    if (workers == 1) {
      // A single worker runs on the calling thread and does not use the pool.
      worker.run();
    } else {
      List<ForkJoinTask<?>> tasks = new ArrayList<>();
      for (int i = 0; i < workers; i++) {
        tasks.add(ForkJoinTask.adapt(worker));
      }
      ForkJoinPool pool = PgxRuntime.getPool();
      pool.invoke(ForkJoinTask.adapt(() -> ForkJoinTask.invokeAll(tasks)));
    }
    Throwable t = failure.get();
    // Rethrown unchanged so that it is not wrapped a second time.
    if (t instanceof ParallelExecutionException) {
      throw (ParallelExecutionException) t;
    } else if (t != null) {
      throw new ParallelExecutionException(t);
    }
  }
}
