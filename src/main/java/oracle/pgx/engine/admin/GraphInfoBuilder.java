/*
 * Describes cached graphs for administration, either as deprecated GraphInfo objects or as Jackson
 * JSON trees. Both forms walk the graph's vertex and edge tables, add each property's byte size
 * into a MutableLong shared by the lambdas, and read vertex and edge counts from the GmGraph. For
 * JSON, buildCommonGraphToJsonNode first stores the raw property byte total under "memory".
 * completeGraphInfos then replaces it with an object that also holds topology and key-mapping
 * bytes, and adds the counts. Persistent graphs list only read-only properties, and shareable
 * graphs list only the others.
 */
package oracle.pgx.engine.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.pgx.common.MutableLong;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.ConversionHelper;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.DbEngine;
import oracle.pgx.config.Format;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedEntityTable;
import oracle.pgx.engine.instance.CachedGraph;
import oracle.pgx.engine.instance.GraphReference;
import oracle.pgx.engine.instance.PersistentGraph;
import oracle.pgx.engine.instance.ShareableGraph;
import oracle.pgx.runtime.GmGraph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to create a {@link GraphInfo} object from a cached graph.
 */
public final class GraphInfoBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(GraphInfoBuilder.class);

    /**
     * Create a graph info object for the given graph
     @deprecated
     * @param graph the global graph
     * @return the info object */
    @Deprecated
    public static GraphInfo build(PersistentGraph graph) {
        // Requires the caller to hold server synchronization; this is only checked when assertions
        // are enabled.
        assert Server.inSync();
        GraphInfo info = buildCommon(graph);
        info.config = graph.getConfig();
        info.scn = null;

        // Only PG-format configs on the RDBMS engine get an SCN; every other graph keeps the null
        // set just above.
        if (info.config.getFormat() == Format.PG && ((AbstractPgGraphConfig) info.config).getDbEngine() == DbEngine.RDBMS) {
            // For PG graphs on RDBMS, the data source version is the SCN
            info.scn = Long.parseLong(graph.getMetaData().getDataSourceVersion());
        }

        // A polling interval of 0 or less marks the graph as not auto-refreshed below.
        info.autoRefreshPollingInterval = info.config.getLoading().getFetchIntervalSec().intValue();
        info.fresh = graph.isLatestSnapshot();
        info.autoRefreshed = info.autoRefreshPollingInterval > 0L;
        info.autoRefreshApplyInterval = 0L;
        info.pinned = graph.isPinned();
        info.pprivate = false;
        info.sessions = new ArrayList<>();
        // Null session pointers are dropped, so only live sessions are listed by id.
        info.sessions.addAll(graph.getPointers()
                .stream()
                .filter(Objects::nonNull)
                .map(Session::getId)
                .collect(Collectors.toList()));

        return info;
    }

    /**
     * Create a graph info object for the given local graph.
     * @deprecated
     * @param graph the local graph
     * @return the info object */
    @Deprecated
    public static GraphInfo build(ShareableGraph graph) {
        // Graph references are rejected with an IllegalArgumentException that has no message.
        if (graph instanceof GraphReference) {
            throw new IllegalArgumentException();
        }
        GraphInfo info = buildCommon(graph);
        info.config = null;
        info.scn = null;
        info.autoRefreshed = false;
        info.fresh = true;
        info.pinned = false;
        // Local graphs are never refreshed, so both intervals are -1 to mark them as not
        // applicable.
        info.autoRefreshPollingInterval = -1L;
        info.autoRefreshApplyInterval = -1L;
        info.pprivate = true;
        // A local graph is reported as used only by its owning session.
        info.sessions = Collections.singletonList(graph.getOwner().getId());
        return info;
    }

    private static GraphInfo buildCommon(CachedGraph graph) {
        GraphInfo info = new GraphInfo();
        info.graphName = graph.getName();
        LOG.debug("assemble graph info for graph " + graph.getName());
        // The name is set before this check, but the partly built info is discarded when the
        // exception is thrown.
        if (!graph.isLoaded()) {
            throw new IllegalArgumentException("can't create info about graph which is not loaded");
        }

        // A null GmGraph means there is no Java-side topology to read, and the message calls such
        // a graph native.
        GmGraph g = graph.get().getGraph();
        if (g == null) {
            throw new UnsupportedOperationException("can't create info about native graph");
        }

        info.numNodes = g.numVertices();
        info.numEdges = g.numEdges();
        // build property infos
        info.properties = new ArrayList<>();
        // A MutableLong is needed because the forEach lambdas cannot reassign a local long.
        MutableLong memProps = new MutableLong(0);
        graph.getVertexTables().forEach((tableName, table) -> addAllTablePropertyInfo(info, memProps, table, EntityType.VERTEX));
        graph.getEdgeTables().forEach((tableName, table) -> addAllTablePropertyInfo(info, memProps, table, EntityType.EDGE));
        // The byte totals are converted to megabytes and then truncated to int.
        info.memSizePropertiesInMegabytes = (int) ConversionHelper.toMB(memProps.get());
        info.memSizeGraphInMegabytes = (int) ConversionHelper.toMB(g.getSizeInBytes());
        LOG.debug("graph: " + info.memSizeGraphInMegabytes + " MB");
        LOG.debug("properties: " + info.memSizePropertiesInMegabytes + " MB");
        LOG.debug("total: " + (info.memSizeGraphInMegabytes + info.memSizePropertiesInMegabytes) + " MB");
        return info;
    }

    private static void addAllTablePropertyInfo(GraphInfo info, MutableLong memProps, CachedEntityTable<?> table, EntityType entityType) {
        table.getProperties().forEach((propName, prop) -> {
            // Every property of the table is listed, whether read-only or not, unlike the JSON
            // path.
            info.properties.add(PropertyInfoBuilder.build(prop, entityType));
            long bytes = prop.getSizeInBytes();
            memProps.set(memProps.get() + bytes);
            String propType = getPropEntityTypeName(entityType);
            LOG.debug("found " + propType + " prop [name = " + prop.getName() + ", type = " + prop.getType() + "]: " + ConversionHelper.toMB(bytes) + " MB");
        });
    }

    private static String getPropEntityTypeName(EntityType entityType) {
        // Every entity type other than VERTEX is logged as "edge".
        return entityType == EntityType.VERTEX ? "node" : "edge";
    }

    /**
     * A representation with short information
     * @param graph persistent graph
     * @return json representation of the persistent graph with short information
     */
    public static JsonNode buildToJsonNode(PersistentGraph graph) {
        // Passing true selects only read-only properties for the persistent graph's lists and
        // memory total.
        ObjectNode graphInfo = buildCommonGraphToJsonNode(graph, true);
        graphInfo.put("pinned", graph.isPinned());
        graphInfo.put("config", graph.getConfig().toString());
        // if graph is loaded we get the graph topology stats
        return completeGraphInfos(graphInfo, graph);
    }

    /**
     * A representation with short information
     * @param graph shareable graph
     * @return json representation of the shareable graph with short information
     */
    public static JsonNode buildToJsonNode(ShareableGraph graph) {
        ObjectNode graphInfo = buildCommonGraphToJsonNode(graph, false);
        // A reference only gets its own property memory wrapped; no topology bytes, key-mapping
        // bytes or counts are added.
        if (graph instanceof GraphReference) {
            graphInfo.put("global_graph_name", graph.getPersistentGraph().getName());
            ObjectNode memory = JsonNodeFactory.instance.objectNode();
            // Moves the raw byte count into a nested object under the same "memory" key.
            memory.put("property_mem_bytes", graphInfo.get("memory"));
            graphInfo.put("memory", memory);
            return graphInfo;
        }
        // Non-reference graphs are built again from scratch and then completed with topology data.
        graphInfo = buildCommonGraphToJsonNode(graph, false);
        return completeGraphInfos(graphInfo, graph);
    }

    private static ObjectNode buildCommonGraphToJsonNode(CachedGraph graph, boolean includeSharedProperties) {
        assert Server.inSync();
        ObjectNode info = JsonNodeFactory.instance.objectNode();
        info.put("name", graph.getName());
        MutableLong propMem = new MutableLong(0);
        LOG.debug("assemble graph info for graph " + graph.getName());
        // An unloaded graph yields only its name and "loaded": false, with no property lists and
        // no "memory" key.
        if (!graph.isLoaded()) {
            info.put("loaded", false);
            return info;
        }

        ArrayNode nodesInfo = JsonNodeFactory.instance.arrayNode();
        graph.getVertexTables()
                .forEach((tableName, table) -> addAllTablePropertyInfo(
                        includeSharedProperties, propMem, table, EntityType.VERTEX, nodesInfo));
        info.put("vertex_properties", nodesInfo);

        ArrayNode edgesInfo = JsonNodeFactory.instance.arrayNode();
        graph.getEdgeTables()
                .forEach((tableName, table) -> addAllTablePropertyInfo(
                        includeSharedProperties, propMem, table, EntityType.EDGE, edgesInfo));
        info.put("edge_properties", edgesInfo);

        // The raw byte total stays here until completeGraphInfos nests it.
        info.put("memory", propMem.get());
        return info;
    }

    private static void addAllTablePropertyInfo(boolean includeSharedProperties, MutableLong propMem, CachedEntityTable<?> table, EntityType entityType, ArrayNode infos) {
        table.getProperties().forEach((propName, prop) -> {
            // The comparison works as a filter: true keeps only read-only properties and false
            // keeps only writable ones, so unselected properties add no bytes.
            if (prop.isReadOnly() == includeSharedProperties) {
                propMem.set(propMem.get() + prop.getSizeInBytes());
                infos.add(PropertyInfoBuilder.buildToJson(prop));
                String propType = getPropEntityTypeName(entityType);
                LOG.debug("found " + propType + " prop [name = " + prop.getName() + ", type = " + prop.getType() + "]");
            }
        });
    }

    private static ObjectNode buildGraphMem(GmGraph graph) {
        ObjectNode memory = JsonNodeFactory.instance.objectNode();
        memory.put("topology_bytes", graph.getTopologySizeInBytes());
        memory.put("key_mapping_bytes", graph.getKeyMappingSizeInBytes());
        return memory;
    }

    private static void adjustGraphMemInfo(ObjectNode graphInfo, GmGraph graph) {
        ObjectNode memory = buildGraphMem(graph);
        // For example, a "memory" value of 1024 becomes {"topology_bytes": t, "key_mapping_bytes":
        // k, "property_mem_bytes": 1024}.
        memory.put("property_mem_bytes", graphInfo.get("memory"));
        graphInfo.put("memory", memory);
    }

    private static void adjustTopologyInfo(ObjectNode graphInfo, GmGraph graph) {
        graphInfo.put("vertices_num", graph.numVertices());
        graphInfo.put("edges_num", graph.numEdges());
    }

    private static JsonNode completeGraphInfos(ObjectNode graphInfo, CachedGraph graph) {
        // Unloaded graphs are returned unchanged, without topology memory or counts.
        if(graph.isLoaded()){
            GmGraph gmGraph = graph.get().getGraph();
            adjustGraphMemInfo(graphInfo, gmGraph);
            adjustTopologyInfo(graphInfo, gmGraph);
        }
        return graphInfo;
    }
}
