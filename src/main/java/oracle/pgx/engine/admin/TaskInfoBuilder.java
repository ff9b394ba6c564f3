/*
 * Converts one task's recorded info into a flat JSON object holding timing fields in milliseconds,
 * parallelism, the task type and, when present, the pool type and session.
 */
package oracle.pgx.engine.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import oracle.pgx.engine.exec.Task;

public class TaskInfoBuilder {

  public static JsonNode build(Task.TaskInfo taskInfo) {
    ObjectNode info = JsonNodeFactory.instance.objectNode();

    info.put("parallelism", taskInfo.getParallelism());
    info.put("exec_ms", taskInfo.getExecMs());
    info.put("start_timestamp_ms", taskInfo.getStartMs());
    info.put("done_timestamp_ms", taskInfo.getDoneMs());
    info.put("enqueue_timestamp_ms", taskInfo.getEnqueueMs());
    // The pool_type and session keys are left out entirely when their values are null, so readers
    // must handle missing keys. The type key is always written.
    if (taskInfo.getPoolType() != null) {
      info.put("pool_type", taskInfo.getPoolType().name());
    }
    if (taskInfo.getSessionId() != null) {
      info.put("session", taskInfo.getSessionId());
    }
    info.put("type", taskInfo.getTaskType().name());

    return info;
  }
}
