/*
 * Turns an execution pool into a status report, either as a PoolInfo object or as a Jackson JSON
 * object. The injected config is used only to decide whether parallelism is reported. Both
 * builders first assert that Server.inSync() holds. The busy flag, session IDs, alive time and
 * busy time are read from the pool at the moment of the call.
 */
package oracle.pgx.engine.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

import javax.inject.Inject;

import oracle.pgx.api.PoolType;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.util.ConversionHelper;
import oracle.pgx.common.util.PrettyPrint;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.SchedulerStrategy;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.exec.PgxPool;

public final class PoolInfoBuilder {

  private final PgxConfig pgxConfig;

  @Inject
  public PoolInfoBuilder(PgxConfig pgxConfig) {
    this.pgxConfig = pgxConfig;
  }

  @Deprecated
  public PoolInfo build(PgxPool pool) {
    assert Server.inSync();

    SchedulerStrategy schedulerStrategy = pgxConfig.getScheduler();
    PoolInfo info = new PoolInfo();

    info.type = pool.getType();

    // Under the enterprise scheduler the pool's own parallelism is not read, and -1 is stored in
    // its place.
    if (schedulerStrategy == SchedulerStrategy.ENTERPRISE_SCHEDULER) {
      info.parallelism = -1;
    } else {
      info.parallelism = pool.getParallelism();
    }

    info.sessionIds = new ArrayList<>(pool.getSessions().size());
    for (Session session : pool.getSessions()) {
      info.sessionIds.add(session.getId());
    }

    info.busy = pool.isBusy();
    // Alive time is the wall-clock milliseconds since the pool's creation timestamp, converted to
    // seconds.
    info.aliveTime = ConversionHelper.toSeconds(System.currentTimeMillis() - pool.getCreated());
    info.busyTime = ConversionHelper.toSeconds(pool.getBusyTime());
    // toString is set last, so the prettified text covers every field set above it.
    info.toString = PrettyPrint.prettify(info);

    return info;
  }

  public JsonNode buildToJsonNode(PgxPool pool, PoolType poolType) {
    assert Server.inSync();

    ObjectNode info = JsonNodeFactory.instance.objectNode();

    // The type comes from the poolType argument rather than from the pool, so the report shows the
    // key the caller used to look the pool up.
    info.put("type", poolType.getName());

    SchedulerStrategy schedulerStrategy = pgxConfig.getScheduler();

    // Here the parallelism key is left out entirely under the enterprise scheduler, rather than
    // set to -1 as build does.
    if (schedulerStrategy != SchedulerStrategy.ENTERPRISE_SCHEDULER) {
      info.put("parallelism", pool.getParallelism());
    }
    ArrayNode sessions = JsonNodeFactory.instance.arrayNode();
    // Session IDs are added in the order the pool's session collection iterates.
    pool.getSessions().stream().map(Session::getId).forEach(sessions::add);
    info.put("sessions", sessions);

    info.put("busy", pool.isBusy());
    info.put("alive_time_s", ConversionHelper.toSeconds(System.currentTimeMillis() - pool.getCreated()));
    info.put("busy_time_s", ConversionHelper.toSeconds(pool.getBusyTime()));
    return info;
  }
}
