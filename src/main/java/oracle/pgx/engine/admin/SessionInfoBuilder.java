/*
 * Describes a session and the graphs it holds, either as a SessionInfo POJO with memory totals or
 * as a JSON object with one nested graph entry per graph. The POJO path splits graph names into
 * shared and private by whether a graph has a persistent graph. It accumulates byte totals in two
 * MutableLong counters that the table-walking helpers add to. The JSON path instead splits graphs
 * by whether they are GraphReference instances and computes no totals itself.
 */
package oracle.pgx.engine.admin;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

import oracle.pgx.common.MutableLong;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.ConversionHelper;
import oracle.pgx.common.util.PrettyPrint;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedEntityTable;
import oracle.pgx.engine.instance.GraphReference;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.PersistentGraph;
import oracle.pgx.engine.instance.ShareableGraph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SessionInfoBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(SessionInfoBuilder.class);

    @Deprecated
    public static SessionInfo build(Session session, InstanceManager instanceManager) {
        assert Server.inSync();

        SessionInfo info = new SessionInfo();

        info.sessionId = session.getId();
        info.source = session.source;
        info.taskTimeoutMs = session.taskTimeoutMs;
        info.idleTimeoutMs = session.idleTimeoutMs;

        // MutableLong lets the forEach lambdas below add to the totals, which a captured local
        // long could not do because it must be effectively final.
        MutableLong privMem = new MutableLong(0);
        MutableLong sharedMem = new MutableLong(0);

        info.sharedGraphs = new ArrayList<>();
        info.privateGraphs = new ArrayList<>();

        for (ShareableGraph graph : instanceManager.getSessionGraphs(session)) {
            long graphSize = graph.getSizeInBytes();

            // Every graph's full size, whether private or shared, is first added to the shared
            // total.
            sharedMem.set(sharedMem.get() + graphSize);

            PersistentGraph persistentGraph = graph.getPersistentGraph();

            // A graph backed by a persistent graph is shared. For it, the sizes of all vertex and
            // edge table properties, read-only ones included, are added again to the shared total.
            if (persistentGraph != null) {
                info.sharedGraphs.add(graph.getName());
                LOG.debug("found shared graph [ID = " + persistentGraph.getName() + ", name = "
                        + graph.getName() + "]: " + ConversionHelper.toMB(graphSize) + " MB");
                graph.getVertexTables().forEach((tableName,
                        table) -> addAllTablePropertyInfo(table, EntityType.VERTEX, sharedMem));
                graph.getEdgeTables().forEach((tableName,
                        table) -> addAllTablePropertyInfo(table, EntityType.EDGE, sharedMem));
            } else {
                info.privateGraphs.add(graph.getName());
                LOG.debug("found private graph [name = " + graph.getName() + "]: "
                        + ConversionHelper.toMB(graphSize) + " MB");
            }

            // For every graph, writable properties also count toward private memory, while
            // read-only ones are skipped. For example, a table with a 40-byte writable property
            // and a 60-byte read-only property adds 40 here.
            graph.getVertexTables().forEach((tableName,
                    table) -> addAllTablePrivatePropertyInfo(table, EntityType.VERTEX, privMem));
            graph.getEdgeTables().forEach((tableName,
                    table) -> addAllTablePrivatePropertyInfo(table, EntityType.EDGE, privMem));

            // The totals are copied into info on each iteration, so after the loop they hold the
            // final sums. With no graphs these lines never run, and both fields are left
            // untouched.
            info.privateMemoryUsage = privMem.get();
            info.sharedMemoryUsage = sharedMem.get();
        }

        // Alive and analysis times are converted to seconds here, while buildToJson reports raw
        // milliseconds.
        info.alive =
                ConversionHelper.toSeconds(System.currentTimeMillis() - session.created);
        info.totalAnalysisTime = ConversionHelper.toSeconds(session.analysisMs);

        info.toString = PrettyPrint.prettify(info);

        return info;
    }

    private static String getPropEntityTypeName(EntityType entityType) {
        // Any entity type other than VERTEX is labelled "edge"; the label is used only in log
        // text.
        return entityType == EntityType.VERTEX ? "node" : "edge";
    }

    private static void addAllTablePropertyInfo(CachedEntityTable<?> table, EntityType entityType,
            MutableLong sharedMem) {
        addAllTablePropertyInfo(table, entityType, sharedMem, false);
    }

    private static void addAllTablePrivatePropertyInfo(CachedEntityTable<?> table,
            EntityType entityType, MutableLong privMem) {
        addAllTablePropertyInfo(table, entityType, privMem, true);
    }

    /**
     * Adds each property's size to propMem, skipping read-only properties when
     * skipReadOnlyProperties is true. The two wrappers above fix that flag: false for the shared
     * total and true for the private total.
     */
    private static void addAllTablePropertyInfo(CachedEntityTable<?> table, EntityType entityType,
            MutableLong propMem, boolean skipReadOnlyProperties) {
        String propType = getPropEntityTypeName(entityType);
        table.getProperties().forEach((propName, prop) -> {

            if (skipReadOnlyProperties && prop.isReadOnly()) {
                return;
            }

            long propSize = prop.getSizeInBytes();
            propMem.set(propMem.get() + propSize);

            LOG.debug("found private " + propType + " prop [ID = " + prop.getName() + "]: "
                    + ConversionHelper.toMB(propSize) + " MB");
        });
    }

    public static ObjectNode buildToJson(Session session, InstanceManager instanceManager) {

        ObjectNode info = JsonNodeFactory.instance.objectNode();
        info.put("session_id", session.getId());
        info.put("source", session.source);
        info.put("task_timeout_ms", session.taskTimeoutMs);
        info.put("idle_timeout_ms", session.idleTimeoutMs);
        // alive_ms is the wall-clock time since session.created.
        info.put("alive_ms", System.currentTimeMillis() - session.created);
        info.put("total_analysis_time_ms", session.analysisMs);

        ArrayNode privateGraphsInfo = JsonNodeFactory.instance.arrayNode();
        ArrayNode sharedGraphsInfo = JsonNodeFactory.instance.arrayNode();

        for (ShareableGraph graph : instanceManager.getSessionGraphs(session)) {
            // GraphReference instances are reported as global graphs and all others as private.
            // ServerStateInfoBuilder later resolves each global entry's global_graph_name against
            // the list of loaded graphs.
            if (graph instanceof GraphReference) {
                sharedGraphsInfo.add(GraphInfoBuilder.buildToJsonNode(graph));
            } else {
                privateGraphsInfo.add(GraphInfoBuilder.buildToJsonNode(graph));
            }
        }

        info.put("private_graphs", privateGraphsInfo);
        info.put("global_graphs", sharedGraphsInfo);

        return info;
    }
}
