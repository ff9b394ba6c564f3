/*
 * A callback interface for a task being enqueued, submitted and done, plus a factory for a
 * predicate that matches tasks of one given type.
 */
package oracle.pgx.engine.admin;

import java.util.function.Predicate;

import oracle.pgx.engine.exec.Task;
import oracle.pgx.engine.exec.TaskType;

public interface TaskListener {
  void onEnqueued(Task<?> task);

  void onSubmitted(Task<?> task);

  void onDone(Task<?> task);

  static Predicate<Task<?>> matchTaskType(TaskType taskType) {
    return task -> task.getType() == taskType;
  }
}
