package oracle.pgx.runtime;

/**
 * What a running task tells the runtime: how many threads its parallel loops may use.
 */
public interface BaseTaskContext {

  int getParallelism();
}
