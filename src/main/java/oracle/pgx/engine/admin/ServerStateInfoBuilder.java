/*
 * Assembles one JSON snapshot of server state covering graphs, sessions, tasks, pools, memory and
 * machines, handing each part to a per-kind builder. Graph info is built first, because each
 * session's shared-memory total is found by looking up its global graphs by name in that graph
 * array. Memory per graph is the sum of the values under its memory node, so session totals are
 * derived from the JSON, not from live objects. The pool list is keyed by the local host name, and
 * the single machine entry uses the local host address.
 */
package oracle.pgx.engine.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import oracle.pgx.api.PoolType;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.exec.PgxPool;
import oracle.pgx.engine.exec.Task;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.PersistentGraph;

public class ServerStateInfoBuilder {

  private final Server server;
  private final MemoryInfoBuilder memoryInfoBuilder;
  private final PoolInfoBuilder poolInfoBuilder;
  private final InstanceManager instanceManager;

  @Inject
  public ServerStateInfoBuilder(Server server, MemoryInfoBuilder memoryInfoBuilder,
      PoolInfoBuilder poolInfoBuilder, InstanceManager instanceManager) {
    this.server = server;
    this.memoryInfoBuilder = memoryInfoBuilder;
    this.poolInfoBuilder = poolInfoBuilder;
    this.instanceManager = instanceManager;
  }

  public JsonNode build() throws UnknownHostException, ExecutionException, InterruptedException {
    ObjectNode serverState = JsonNodeFactory.instance.objectNode();

    // This must come before the sessions entry, because getSessionInfos resolves global graphs
    // against this array.
    JsonNode graphs = getGraphInfos();
    serverState.put("graphs", graphs);
    serverState.put("sessions", getSessionInfos(graphs));
    serverState.put("tasks", getTaskInfos());
    serverState.put("pools", getPoolInfos());
    serverState.put("memory", getMemoryInfo());
    serverState.put("machines", getMachinesInfo());

    return serverState;
  }

  private JsonNode getTaskInfos() {
    ArrayNode taskInfos = JsonNodeFactory.instance.arrayNode();
    for (Task.TaskInfo task : server.getTaskInfos()) {
      JsonNode taskInfo = TaskInfoBuilder.build(task);
      taskInfos.add(taskInfo);
    }
    return taskInfos;
  }

  private JsonNode getMemoryInfo() throws UnknownHostException {
    return memoryInfoBuilder.buildToJson();
  }

  private JsonNode getSessionInfos(JsonNode graphs) {
    Collection<Session> sessions = server.getSessions();
    ArrayNode sessionInfos = JsonNodeFactory.instance.arrayNode();

    for (Session session : sessions) {
      ObjectNode sessionInfo = SessionInfoBuilder.buildToJson(session, this.instanceManager);
      // Private memory sums the memory of both the private and the global graph entries of the
      // session.
      sessionInfo.put("private_memory_bytes", sessionPrivateMemory(sessionInfo));
      // Shared memory adds the memory of the loaded graph that each global entry names. For
      // example, a session holding two references to graph g adds g's memory twice.
      sessionInfo.put("shared_memory_bytes", sessionSharedMemory(sessionInfo, graphs));
      sessionInfos.add(sessionInfo);
    }

    return sessionInfos;
  }

  private JsonNode getGraphInfos() {
    ArrayNode graphInfos = JsonNodeFactory.instance.arrayNode();
    // Graphs that are not loaded are left out, so a session entry naming one of them cannot be
    // resolved later.
    Collection<PersistentGraph> graphs = server.getInstanceManager().getPersistentGraphs();
    for (PersistentGraph graph : graphs) {
      if (graph.isLoaded()) {
        JsonNode graphInfo = GraphInfoBuilder.buildToJsonNode(graph);
        graphInfos.add(graphInfo);
      }
    }
    return graphInfos;
  }

  private JsonNode getPoolInfos() throws UnknownHostException {
    ObjectNode poolsInfo = JsonNodeFactory.instance.objectNode();
    ArrayNode pools = JsonNodeFactory.instance.arrayNode();

    for (PoolType poolType : PoolType.values()) {
      PgxPool pool;
      // A pool type the execution manager does not provide, whether it returns null or throws
      // IllegalEnumConstantException, is skipped rather than failing the whole report.
      try {
        pool = server.getExecutionManager().getPool(poolType);
        if (pool == null) {
          continue;
        }
      } catch (IllegalEnumConstantException e) {
        continue;
      }
      JsonNode poolInfo = poolInfoBuilder.buildToJsonNode(pool, poolType);
      pools.add(poolInfo);
    }

    // Resolving the local host can throw UnknownHostException, which propagates out of build.
    String hostName = InetAddress.getLocalHost().getHostName();
    poolsInfo.put(hostName, pools);
    return poolsInfo;
  }

  private long sessionPrivateMemory(JsonNode session) {
    long mem = 0;

    // Expects the shape produced by SessionInfoBuilder.buildToJson, which always sets both the
    // private_graphs and the global_graphs arrays.
    for (JsonNode graph : session.get("private_graphs")) {
      mem += graphMemory(graph);
    }

    for (JsonNode graph : session.get("global_graphs")) {
      mem += graphMemory(graph);
    }

    return mem;
  }

  private long sessionSharedMemory(JsonNode session, JsonNode graphs) {
    long mem = 0;

    for (JsonNode graph : session.get("global_graphs")) {
      // Matches global_graph_name against each graph's name and uses only the first match. If no
      // loaded graph matches, the whole build fails with IllegalArgumentException.
      JsonNode pgGraph = getStreamFromJsonNode(graphs).filter(
          jsonNode -> jsonNode.get("name").asText().equals(
              graph.get("global_graph_name").asText())).findFirst().orElseThrow(
          () -> new IllegalArgumentException("graph not found"));

      mem += graphMemory(pgGraph);
    }

    return mem;
  }

  private long graphMemory(JsonNode graph) {
    // Sums every child of the graph's memory node as a long. For example, children 100 and 250
    // give 350.
    return getStreamFromJsonNode(graph.get("memory")).mapToLong(jsonNode -> jsonNode.asLong()).sum();
  }

  public static Stream<JsonNode> getStreamFromJsonNode(JsonNode jsonNode) {
    // Wraps the node's iterator, which yields array elements or object field values, in a
    // sequential, ordered stream of unknown size.
    return StreamSupport.stream(
        Spliterators.spliteratorUnknownSize(jsonNode.iterator(), Spliterator.ORDERED), false);
  }

  private ArrayNode getMachinesInfo() throws UnknownHostException {
    ArrayNode node = JsonNodeFactory.instance.arrayNode();
    // Reports exactly one machine, this one, with a fixed state of "active" and is_leader set to
    // false.
    ObjectNode machine = node.addObject();
    machine.put("id", InetAddress.getLocalHost().getHostAddress());
    machine.put("state", "active");
    machine.put("is_leader", false);
    return node;
  }

}
