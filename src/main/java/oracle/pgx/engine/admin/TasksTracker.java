/*
 * Keeps the info of at most the 100 most recently enqueued tasks, in enqueue order, and ignores
 * submit and done events.
 */
package oracle.pgx.engine.admin;

import java.util.LinkedList;
import java.util.Queue;

import oracle.pgx.engine.exec.Task;

public class TasksTracker implements TaskListener {

  private static final int MAX_TASKS_PER_QUEUE = 100;

  private final Queue<Task.TaskInfo> taskInfos = new LinkedList<>();

  /**
   * Returns the live queue rather than a copy, so a caller sees later additions and evictions.
   */
  public Queue<Task.TaskInfo> getTaskInfos() {
    return taskInfos;
  }

  @Override
  public void onEnqueued(Task task) {
    // When the queue is full, the oldest entry is removed before the new one is added. For
    // example, the 101st enqueue evicts the first.
    if (taskInfos.size() == MAX_TASKS_PER_QUEUE) {
      taskInfos.poll();
    }
    taskInfos.add(task.getTaskInfo());
  }

  @Override
  public void onSubmitted(Task task) {

  }

  @Override
  public void onDone(Task task) {

  }
}
