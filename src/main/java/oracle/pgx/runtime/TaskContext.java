package oracle.pgx.runtime;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

/**
 * The context of a task: its parallelism and the factory its data structures are allocated with.
 */
public interface TaskContext extends BaseTaskContext {

  /** Context of work done outside a task: the runtime's parallelism and the global factory. */
  TaskContext DEFAULT_TASK_CONTEXT = new TaskContext() {
    @Override
    public int getParallelism() {
      return PgxRuntime.getParallelism();
    }

    @Override
    public DataStructureFactory getDataStructureFactory() {
      return DataStructureFactoryUtils.getDataStructureFactory();
    }
  };

  DataStructureFactory getDataStructureFactory();
}
