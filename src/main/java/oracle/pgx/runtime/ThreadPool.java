package oracle.pgx.runtime;

/**
 * Bodies of parallel loops over a range of longs, run by {@link Parallel#foreach}. The range is
 * cut into segments, each handed to one call of {@code doSegment}.
 */
public final class ThreadPool {

  private ThreadPool() {
  }

  /** A loop over [from, to). */
  public abstract static class ForEachLong {
    final long from;
    final long to;

    public ForEachLong(long size) {
      this(0, size);
    }

    public ForEachLong(long from, long to) {
      this.from = from;
      this.to = to;
    }

    public abstract void doSegment(long from, long to) throws InterruptedException;
  }

  /** A loop over [from, to) where each thread gets its own state from threadInit. */
  public abstract static class ForEachLongWithState<S> {
    final long from;
    final long to;

    public ForEachLongWithState(long size) {
      this(0, size);
    }

    public ForEachLongWithState(long from, long to) {
      this.from = from;
      this.to = to;
    }

    public abstract S threadInit();

    public abstract void doSegment(long from, long to, S state) throws InterruptedException;
  }
}
