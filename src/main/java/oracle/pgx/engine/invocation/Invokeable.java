/*
 * Wraps one compiled graph algorithm class so it can be called by reflection with client
 * arguments. Public invoke type-checks the arguments through the ArgumentChecker, which returns a
 * map from the algorithm's graph binding names to the supplied graph names plus a list of property
 * coercions. It then converts every argument into a method value by pinning graphs, properties,
 * scalars, collections, maps and filters through the InstanceManager. It builds a fresh algorithm
 * instance from the task context and one UDF adapter per external method, and calls the procedure
 * method. Graph arguments are replicated so that new tables share the original topology but carry
 * only the pinned properties and labels. Interruptions mark the AnalysisResult as canceled; other
 * failures are recorded and rethrown, and coercions are always cleaned up.
 */
package oracle.pgx.engine.invocation;

import com.google.common.collect.BiMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.common.Measurable;
import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.Loadable;
import oracle.pgx.engine.instance.ShareableGraph;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEdgeTableWithPropertiesDictionary;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.GmVertexTableWithPropertiesDictionary;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.metadata.ExternalMethodInformation;
import oracle.pgx.runtime.metadata.GraphMetaType;
import oracle.pgx.runtime.metadata.MetaArgument;
import oracle.pgx.runtime.metadata.PropertyMetaType;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.udf.Udf;
import oracle.pgx.runtime.udf.UdfAdapter;
import oracle.pgx.runtime.udf.UdfEvaluationContext;
import oracle.pgx.runtime.udf.UdfExecutor;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all types and meta data information of an algorithm, creates the {@link ArgumentChecker}
 * and provides the functionality to invoke the algorithm method through reflection.
 */
public class Invokeable {

    private static final Logger LOG = LoggerFactory.getLogger(Invokeable.class);

    /**
     * Builtin ids whose PATH_FINDING_FILTER argument is prepared together with source and
     * destination vertex ids; any other algorithm with such an argument is rejected in
     * compatibilityHack250.
     */
    private static final Set<String> LEGACY_PATH_FINDING_ALGORITHMS = new HashSet<>(Arrays.asList(
        "pgx_builtin_p2b_single_source_single_destination_filtered_bidirectional_dijkstra",
        "pgx_builtin_p1b_single_source_single_destination_filtered_dijkstra"
    ));
    private final PgxConfig pgxConfig;
    private final InstanceManager instanceManager;
    /**
     * Built from the same metadata as this invokeable; it supplies type checks, out-argument
     * checks and UDF type checks.
     */
    private final ArgumentChecker argumentChecker;
    /**
     * Chosen by getConstructor as the public constructor with the most parameters; its first
     * parameter receives the task context.
     */
    private final Constructor<?> constructor;
    /**
     * The first declared method whose name matches the metadata procedure name, ignoring case.
     */
    private final Method method;
    private final SmAlgorithmMetaData algorithmMetaData;
    /**
     * One entry per constructor parameter after the task context, in constructor parameter order;
     * getConstructorArguments turns each entry into a UDF adapter.
     */
    private final ExternalMethodInformation[] externalMethodInformation;
    /**
     * When true, property arguments are always passed by name, even if the configuration selects
     * the legacy GM language.
     */
    private final boolean compiledAoT;

    /**
     * Stays null until setId is called; compatibilityHack250 requires it to be non-null, and
     * invoke compares it with the filtered BFS builtin id.
     */
    private String id;

    /**
     * Create an invokeable
     *
     * @param instanceManager instance manager
     * @param pgxConfig pgx config
     * @param constructor constructor to instantiate algo classes
     * @param algorithmMetaData execution plan
     * @param method method
     */
    Invokeable(
        InstanceManager instanceManager,
        PgxConfig pgxConfig,
        Constructor constructor,
        SmAlgorithmMetaData algorithmMetaData,
        Method method) {
        // Package-level construction always runs with compiledAoT set to false.
        this(instanceManager, pgxConfig, constructor, algorithmMetaData, method, false);
    }

    private Invokeable(
        InstanceManager instanceManager,
        PgxConfig pgxConfig,
        Constructor constructor,
        SmAlgorithmMetaData algorithmMetaData,
        Method method,
        boolean compiledAoT) {
        this.pgxConfig = pgxConfig;
        this.instanceManager = instanceManager;
        this.argumentChecker = new ArgumentChecker(pgxConfig, instanceManager, algorithmMetaData);
        this.algorithmMetaData = algorithmMetaData;
        this.constructor = constructor;
        this.method = method;
        this.compiledAoT = compiledAoT;
        // Computed last because it needs the constructor; its asserts tie the constructor's
        // parameter count to the metadata's external method list.
        this.externalMethodInformation = getExternalMethodInformation(constructor, algorithmMetaData);
    }

    /**
     * Creates an invokeable of the given algorithm class and execution plan.
     *
     * @param instanceManager instance manager
     * @param pgxConfig pgx config
     * @param clazz algorithm class
     * @param algorithmMetaData execution plan
     * @return the invokeable algorithm
     */
    public static Invokeable createInvokeable(
        InstanceManager instanceManager,
        PgxConfig pgxConfig,
        Class<?> clazz,
        SmAlgorithmMetaData algorithmMetaData) {
        // Runtime callers get compiledAoT false, so the legacy property pinning in
        // getPropertyArgument stays possible.
        return createInvokeable(instanceManager, pgxConfig, clazz, algorithmMetaData, false);
    }

    /**
     * Creates an invokeable algorithm. This version can also be used in the compiler to get
     * metadata about an AoT compiled algorithm.
     *
     * @param instanceManager instance manager
     * @param pgxConfig pgx config
     * @param clazz algorithm class
     * @param algorithmMetaData execution plan
     * @param compiledAoT states whether this method is called during AoT compilation
     * @return invokeable algorithm
     */
    public static Invokeable createInvokeable(
        InstanceManager instanceManager,
        PgxConfig pgxConfig,
        Class<?> clazz,
        SmAlgorithmMetaData algorithmMetaData,
        boolean compiledAoT) {
        // Throws NoSuchElementException from getMethod if the class declares no method with the
        // procedure name.
        Method method = getMethod(clazz, algorithmMetaData);
        Constructor constructor = getConstructor(clazz);
        return new Invokeable(instanceManager, pgxConfig, constructor, algorithmMetaData, method, compiledAoT);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Builds a descriptor from the id, return type and argument types, then lets it add links
     * relative to baseUri.
     */
    CompiledProgramMetaData getMetaData(URI baseUri) {
        CompiledProgramMetaData metaData = new CompiledProgramMetaData();
        metaData.setId(this.getId());
        metaData.setReturnType(this.getReturnType());
        metaData.setArgumentTypes(this.getArgumentTypes());
        metaData.injectLinks(baseUri);
        return metaData;
    }

    /**
     * Pins a property of the whole graph rather than of one table; a null graph name means the
     * property's binding did not resolve, so it fails before any pinning.
     */
    private Object getPropertyValue(Argument arg, Session session, String graphName, EntityType entityType) {
        if (graphName == null) {
            throw new IllegalArgumentException("no corresponding graph found for property: " + arg.getName());
        }

        return instanceManager.pinProperty(session, graphName, arg.getName(), entityType).get();
    }

    /**
     * Applies one of the pin functions (pinScalar, pinCollection, pinMap) and unwraps the returned
     * Loadable, so the caller gets the pinned object itself.
     */
    private Measurable getArgValue(BiFunction<Session, String, Loadable> biFunction, Session session, String argName) {
        return biFunction.apply(session, argName).get();
    }

    /**
     * Graph arguments carry the graph name as their argument name.
     */
    private GmGraphWithProperties getGraphArg(Argument arg, Session session, BiMap<String, String> graphNameMapping,
                                                Argument[] otherArgs) {
        String graphName = arg.getName();
        return getGraphArg(graphName, session, graphNameMapping, otherArgs);
    }

    // replicate the graph: the new tables share the original topology and only carry the pinned
    // properties and labels the algorithm needs
    private GmGraphWithProperties getGraphArg(String graphName, Session session,
                                              BiMap<String, String> graphNameMapping, Argument[] otherArgs) {
        // The graph stays pinned for the session; only its tables are rebuilt below.
        ShareableGraph shareableGraph = instanceManager.pinGraph(session, graphName);

        if (shareableGraph.isHeterogeneous()) {
            LOG.warn("Support of GM algorithms on heterogeneous graphs is experimental");
        }
        GmGraphWithProperties original = shareableGraph.get();
        LOG.debug("graph arg {} pinned", graphName);

        // Reverse lookup of the binding name, e.g. mapping {G -> myGraph} turns "myGraph" into
        // "G"; metadata label queries are keyed by the binding name, not the graph name.
        String metadataGraphName = graphNameMapping.inverse().get(graphName);
        boolean isGraphHeterogeneous = original.isHeterogeneous();
        // Filled by vertex replication and read by edge replication so that each new edge table
        // points at the replicated source and destination tables.
        Map<GmVertexTableWithProperties, GmVertexTableWithProperties> oldToNewVertexTableMap = new HashMap<>();
        // first replicate vertices then edges since edges depend on vertices
        Map<String, GmVertexTableWithProperties> replicatedVertexTables =
            replicateVertexTables(
                session,
                graphNameMapping,
                otherArgs,
                graphName,
                isGraphHeterogeneous,
                original,
                metadataGraphName,
                oldToNewVertexTableMap);

        // If vertex replication had not run first, the lookups in replicateEdgeTable would return
        // null source and destination tables.
        Map<String, GmEdgeTableWithProperties> replicatedEdgeTables =
            replicateEdgeTables(
                session,
                graphNameMapping,
                otherArgs,
                graphName,
                isGraphHeterogeneous,
                original,
                metadataGraphName,
                oldToNewVertexTableMap);

        // The topology is reused as is; only the property-carrying tables are new.
        GmGraph originalTopology = original.getGraph();

        DataStructureFactory dataStructureFactory = original.getGraph().getArrayFactory();
        // The replica shares the original's array factory and topology and holds the new
        // name-keyed vertex and edge tables.
        GmGraphWithProperties replicatedGraphWithProperties = new GmGraphWithProperties(
            dataStructureFactory, originalTopology, replicatedVertexTables, replicatedEdgeTables);

        // Must run after the graph object exists, because rebinding reads the replica's table
        // dictionaries.
        rebindVertexEdgeProperties(replicatedGraphWithProperties);

        return replicatedGraphWithProperties;
    }

    /**
     * Produces one replicated edge table per original edge table, under the same table name.
     */
    private Map<String, GmEdgeTableWithProperties> replicateEdgeTables(
        Session session,
        BiMap<String, String> graphNameMapping,
        Argument[] otherArgs,
        String graphName,
        boolean isGraphHeterogeneous,
        GmGraphWithProperties original,
        String metadataGraphName,
        Map<GmVertexTableWithProperties, GmVertexTableWithProperties> oldToNewVertexTableMap) {

        Map<String, GmEdgeTableWithProperties> replicatedEdgeTables = new HashMap<>();
        original.getEdgeTablesWithNames().forEach(
            (tableName, originalTableWithProperties) -> replicatedEdgeTables.put(tableName,
                replicateEdgeTable(
                    session,
                    graphNameMapping,
                    otherArgs,
                    graphName,
                    isGraphHeterogeneous,
                    metadataGraphName,
                    oldToNewVertexTableMap,
                    tableName,
                    originalTableWithProperties)));
        return replicatedEdgeTables;
    }

    /**
     * Builds one edge table that reuses the original entity table but holds only the labels and
     * property arguments this algorithm needs.
     */
    private GmEdgeTableWithProperties replicateEdgeTable(
        Session session,
        BiMap<String, String> graphNameMapping,
        Argument[] otherArgs,
        String graphName,
        boolean isGraphHeterogeneous,
        String metadataGraphName,
        Map<GmVertexTableWithProperties, GmVertexTableWithProperties> oldToNewVertexTableMap,
        String tableName,
        GmEdgeTableWithProperties originalTableWithProperties) {
        // Stays null unless the metadata says the algorithm uses edge labels for this graph
        // binding.
        GmStringProperty edgeLabels = null;
        if (algorithmMetaData.hasEdgeLabel(metadataGraphName)) {
            edgeLabels = getEdgeLabels(originalTableWithProperties, graphName, tableName, session);
        }
        GmEdgeTable originalTable = originalTableWithProperties.getEntityTable();
        GmVertexTableWithProperties originalSourceTableWithProperties = originalTableWithProperties.getSourceTable();
        GmVertexTableWithProperties originalDestinationTableWithProperties =
            originalTableWithProperties.getDestinationTable();

        // Looks up the replica by the original vertex table object, as recorded by
        // replicateVertexTables.
        GmVertexTableWithProperties newSourceTableWithProperties =
            oldToNewVertexTableMap.get(originalSourceTableWithProperties);
        GmVertexTableWithProperties newDestinationTableWithProperties =
            oldToNewVertexTableMap.get(originalDestinationTableWithProperties);

        // Starts with an empty PropertyMap; collectPropertyArguments fills it with only the
        // properties bound to this graph and entity type.
        GmEdgeTableWithProperties replicatedTableWithProperties = new GmEdgeTableWithProperties(
            newSourceTableWithProperties,
            newDestinationTableWithProperties,
            originalTable,
            new PropertyMap(),
            edgeLabels,
            false);

        collectPropertyArguments(replicatedTableWithProperties, EntityType.EDGE,
            graphName, tableName, otherArgs, session, graphNameMapping, isGraphHeterogeneous);
        return replicatedTableWithProperties;
    }

    /**
     * Replicates each named vertex table and records every original-to-replica pair in
     * oldToNewVertexTableMap for later edge replication.
     */
    private Map<String, GmVertexTableWithProperties> replicateVertexTables(Session session,
                                                                           BiMap<String, String> graphNameMapping,
                                                                           Argument[] otherArgs, String graphName,
                                                                           boolean isGraphHeterogeneous,
                                                                           GmGraphWithProperties original,
                                                                           String metadataGraphName,
        Map<GmVertexTableWithProperties, GmVertexTableWithProperties> oldToNewVertexTableMap) {
        Map<String, GmVertexTableWithProperties> replicatedVertexTables = new HashMap<>();
        original.getVertexTablesWithNames().forEach((tableName, originalTableWithProperties) -> {
            GmVertexTableWithProperties replicatedTableWithProperties = replicateVertexTable(session,
                graphNameMapping, otherArgs, graphName, isGraphHeterogeneous, metadataGraphName, tableName,
                originalTableWithProperties);
            oldToNewVertexTableMap.put(originalTableWithProperties, replicatedTableWithProperties);
            replicatedVertexTables.put(tableName, replicatedTableWithProperties);
        });
        return replicatedVertexTables;
    }

    /**
     * Same scheme as replicateEdgeTable for vertices: reused entity table, labels only when the
     * metadata requests vertex labels, and a fresh property map.
     */
    private GmVertexTableWithProperties replicateVertexTable(Session session, BiMap<String, String> graphNameMapping,
        Argument[] otherArgs, String graphName, boolean isGraphHeterogeneous, String metadataGraphName,
        String tableName, GmVertexTableWithProperties originalTableWithProperties) {
        GmSetProperty<String> vertexLabels = null;
        if (algorithmMetaData.hasVertexLabels(metadataGraphName)) {
            vertexLabels = getVertexLabels(originalTableWithProperties, graphName, tableName, session);
        }

        GmVertexTable originalTable = originalTableWithProperties.getEntityTable();
        GmVertexTableWithProperties replicatedTableWithProperties = new GmVertexTableWithProperties(
            originalTable,
            new PropertyMap(),
            vertexLabels,
            false);

        collectPropertyArguments(replicatedTableWithProperties, EntityType.VERTEX,
            graphName, tableName, otherArgs, session, graphNameMapping, isGraphHeterogeneous);
        return replicatedTableWithProperties;
    }

    /**
     * Homogeneous graphs are returned untouched; on heterogeneous graphs every vertex and edge
     * table's properties are checked.
     */
    private void rebindVertexEdgeProperties(GmGraphWithProperties graphWithProperties) {
        if (!graphWithProperties.isHeterogeneous()) {
            return;
        }
        graphWithProperties.getVertexTables().forEach(vertexTableWithProperties ->
            rebindVertexEdgeProperties(graphWithProperties, vertexTableWithProperties));
        graphWithProperties.getEdgeTables().forEach(edgeTableWithProperties ->
            rebindVertexEdgeProperties(graphWithProperties, edgeTableWithProperties));
    }

    /**
     * Only properties whose type is VERTEX or EDGE are rebound; all other property types keep
     * their current state.
     */
    private void rebindVertexEdgeProperties(GmGraphWithProperties graphWithProperties,
                                            GmEntityTableWithProperties<?> tableWithPropertiesType) {
        tableWithPropertiesType.getProperties().forEach(property -> {
                PropertyType type = property.getType();
                if (type == PropertyType.VERTEX) {
                    rebindVertexProperty(graphWithProperties, (GmNodeProperty<?>) property);
                } else if (type == PropertyType.EDGE) {
                    rebindEdgeProperty(graphWithProperties, (GmEdgeProperty<?>) property);
                }
            }
        );
    }

    /**
     * Points the property at the replica's vertex table dictionary instead of the one it was
     * created with.
     */
    private void rebindVertexProperty(GmGraphWithProperties graphWithProperties,
                                      GmNodeProperty<?> property) {
        GmVertexTableWithPropertiesDictionary vertexTableWithPropertiesDictionary =
            graphWithProperties.getVertexTableWithPropertiesDictionary();
        property.setTableWithPropertiesDictionary(vertexTableWithPropertiesDictionary);
    }

    /**
     * Edge counterpart of rebindVertexProperty, using the replica's edge table dictionary.
     */
    private void rebindEdgeProperty(GmGraphWithProperties graphWithProperties,
        GmEdgeProperty<?> property) {
        GmEdgeTableWithPropertiesDictionary edgeTableWithPropertiesDictionary =
            graphWithProperties.getEdgeTableWithPropertiesDictionary();
        property.setTableWithPropertiesDictionary(edgeTableWithPropertiesDictionary);
    }

    /**
     *
     * @param original original table with properties
     * @param graphName graph name
     * @param tableName table name
     * @param session the session this pin is part of
     * @return vertex labels
     */
    private GmSetProperty<String> getVertexLabels(GmVertexTableWithProperties original, String graphName,
                                                  String tableName, Session session) {
        // Labels already loaded on the table are reused; otherwise they are pinned for the
        // session, which also loads them.
        if (Objects.isNull(original.getVertexLabels())) {
            LOG.debug("graph arg {} table {} vertex labels pinned", graphName, tableName);
            return instanceManager.pinVertexLabels(session, graphName, tableName).get();
        } else {
            return original.getVertexLabels();
        }
    }

    /**
     *
     * @param originalTable edge table with properties
     * @param graphName graph name
     * @param tableName table name
     * @param session the session this pin is part of
     * @return edge labels
     */
    private GmStringProperty getEdgeLabels(GmEdgeTableWithProperties originalTable, String graphName,
                                           String tableName, Session session) {
        // Same reuse-or-pin rule as getVertexLabels, for the edge label property.
        if (Objects.isNull(originalTable.getEdgeLabel())) {
            LOG.debug("graph arg {} table {} edge labels pinned", graphName, tableName);
            return instanceManager.pinEdgeLabel(session, graphName, tableName).get();
        } else {
            return originalTable.getEdgeLabel();
        }
    }

    /**
     * Relies on arguments[i] lining up with metadata argument i. A property argument is added only
     * if its binding maps to this graph and its entity type matches the table. For example, an
     * EDGE_PROPERTY bound to G, with G mapped to myGraph, goes into every edge table of myGraph
     * and into none of its vertex tables.
     */
    private void collectPropertyArguments(GmEntityTableWithProperties table, EntityType tableEntityType,
                                          String graphName, String tableName, Argument[] arguments, Session session,
                                          BiMap<String, String> graphNameMapping, boolean isGraphHeterogeneous) {
        for (int i = 0; i < arguments.length; i++) {
            Argument argument = arguments[i];
            MetaArgument metaDataArg = algorithmMetaData.getArguments().get(i);
            Optional<EntityType> entityType = argumentTypeToEntityType(argument.getType());

            if (entityType.isPresent()) {
                // Safe cast only because a present entity type means the argument is a node or
                // edge property, whose metadata carries a PropertyMetaType.
                PropertyMetaType propertyType = (PropertyMetaType) metaDataArg.getMetaType();
                String graphBinding = propertyType.getBinding();
                if (Objects.equals(graphNameMapping.get(graphBinding), graphName)
                    && entityType.get() == tableEntityType) {
                    String propertyName = argument.getName();
                    // on heterogeneous graphs a missing property does not throw
                    boolean throwIfMissing = !isGraphHeterogeneous;
                    CachedProperty cachedProperty =
                        instanceManager.pinProperty(session, graphName, tableName, propertyName, tableEntityType,
                            throwIfMissing);
                    GmProperty property = cachedProperty == null ? null : cachedProperty.get();
                    LOG.debug(tableEntityType + " prop arg {} pinned in table {}", propertyName, tableName);

                    table.addPropertyByName(propertyName, property);
                }
            }
        }
    }

    /**
     * Only the two property argument types map to an entity type; every other type yields empty,
     * which collectPropertyArguments skips.
     */
    private static Optional<EntityType> argumentTypeToEntityType(ArgumentType argumentType) {
        if (argumentType == ArgumentType.NODE_PROPERTY) {
            return Optional.of(EntityType.VERTEX);
        } else if (argumentType == ArgumentType.EDGE_PROPERTY) {
            return Optional.of(EntityType.EDGE);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns arguments to be passed to the method representing the algorithm. Resolves the names
     * that the SM compiler creates for arguments to algorithm parameter values.
     *
     * @param session   session
     * @param args      arguments to convert
     * @param graphNameMapping mapping from compiled names to internal binding names
     * @return array of method arguments that can be passed to the method implementing the algorithm
     */
    Object[] getMethodArguments(Session session, Argument[] args, BiMap<String, String> graphNameMapping) {
        List<Object> argValues = new ArrayList<>(args.length);

        for (int i = 0; i < args.length; ++i) {
            Argument arg = args[i];
            MetaArgument metaDataArg = algorithmMetaData.getArguments().get(i);

            LOG.trace("pinning {}", arg.getType());
            Object value;
            // Handled here instead of in getMethodArgument because it needs the values already
            // converted in argValues.
            if (arg.getType() == ArgumentType.PATH_FINDING_FILTER) {
                String graphName = graphNameMapping.get(((GraphMetaType) metaDataArg.getMetaType()).getBinding());
                value = compatibilityHack250(session, graphName, argValues, (GraphFilter) arg.getValue());
                LOG.debug("legacy path finding filter arg '{}' parsed", value);
            } else {
                value = getMethodArgument(arg, metaDataArg, session, graphNameMapping, args);
            }
            argValues.add(value);
            // The table is appended directly after the id value, so the method signature must
            // expect the pair in that order.
            if (argumentNeedsTable(arg) && !algorithmMetaData.isLegacyProgram()) {
                GmEntityTableWithProperties<?> table = getTableForArgument(arg, session, args,
                    metaDataArg, graphNameMapping);
                argValues.add(table);
            }
        }
        return argValues.toArray();
    }

    /**
     * Only vertex and edge id arguments, in or out, need a companion table.
     */
    private boolean argumentNeedsTable(Argument argument) {
        switch (argument.getType()) {
            case EDGE_ID_IN:
            case EDGE_ID_OUT:
            case NODE_ID_IN:
            case NODE_ID_OUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Resolves the argument's graph through getGraphArg, which pins and replicates it again. Only
     * homogeneous graphs are accepted, since the main table is returned for the id.
     */
    private GmEntityTableWithProperties<?> getTableForArgument(Argument argument, Session session,
                                                               Argument[] args,
                                                               MetaArgument metaDataArg,
                                                               BiMap<String, String> graphNameMapping) {
        String graphName = graphNameMapping.get(((GraphMetaType) metaDataArg.getMetaType()).getBinding());
        GmGraphWithProperties graph = getGraphArg(graphName, session, graphNameMapping, args);
        if (graph.isHeterogeneous()) {
            throw new IllegalArgumentException(
                ErrorMessages.getMessage("UNSUPPORTED_HETEROGENEOUS_VERTEX_EDGE_ARGUMENT"));
        }
        switch (argument.getType()) {
            case EDGE_ID_IN:
            case EDGE_ID_OUT:
                return graph.getMainEdgeTable();
            case NODE_ID_IN:
            case NODE_ID_OUT:
                return graph.getMainVertexTable();
            default:
                throw new IllegalArgumentException("argument does not require a table");
        }
    }

    /**
     * A pgxConfig of null, or an AoT-compiled algorithm, always gets the property name; only the
     * legacy GM language gets a pinned property object.
     */
    private Object getPropertyArgument(Argument argument, MetaArgument metaArgument, Session session,
                                       BiMap<String, String> graphNameMapping) {
        if (!compiledAoT && pgxConfig != null
            && pgxConfig.getGraphAlgorithmLanguage() == oracle.pgx.config.Compiler.GM_LEGACY) {
            return getLegacyPropertyArgument(argument, metaArgument, session, graphNameMapping);
        } else {
            return argument.getName();
        }
    }

    /**
     * Binds through the PropertyMetaType and pins the graph-wide property of the matching entity
     * type.
     */
    private Object getLegacyPropertyArgument(Argument argument, MetaArgument metaArgument, Session session,
                                             BiMap<String, String> graphNameMapping) {
        String graphName = graphNameMapping.get(((PropertyMetaType) metaArgument.getMetaType()).getBinding());
        Optional<EntityType> entityType = argumentTypeToEntityType(argument.getType());
        // Holds because only NODE_PROPERTY and EDGE_PROPERTY arguments reach this method.
        assert entityType.isPresent();
        LOG.debug(entityType.get() + " prop arg {} pinned", argument.getName());
        return getPropertyValue(argument, session, graphName, entityType.get());
    }

    /**
     * Converts a single argument according to its type; otherArguments is passed through only so
     * graph replication can find the property arguments bound to that graph.
     */
    private Object getMethodArgument(Argument arg, MetaArgument metaDataArg, Session session,
                                     BiMap<String, String> graphNameMapping, Argument[] otherArguments) {
        switch (arg.getType()) {
            case EDGE_ID_IN:
                // An edge key is converted to the internal edge id within the graph the argument's
                // binding resolves to.
                String graphName = graphNameMapping.get(((GraphMetaType) metaDataArg.getMetaType()).getBinding());
                Object value = instanceManager.getEdgeId(session, graphName, arg.getValue());
                LOG.debug("edge key arg converted to {}", value);
                return value;

            case EDGE_ID_OUT:
            case NODE_ID_OUT:
            case BOOL_OUT:
            case INT_OUT:
            case LONG_OUT:
            case FLOAT_OUT:
            case DOUBLE_OUT:
            case STRING_OUT:
                // Out arguments are resolved by name to the session's pinned scalar instances
                // instead of a value.
                value = getArgValue(instanceManager::pinScalar, session, arg.getName());

                LOG.debug("primitive out arg {}", value);
                return value;

            case NODE_ID_IN:
                graphName = graphNameMapping.get(((GraphMetaType) metaDataArg.getMetaType()).getBinding());
                // Same conversion as EDGE_ID_IN, for vertex keys.
                value = instanceManager.getNodeId(session, graphName, arg.getValue());
                LOG.debug("node key arg converted to {}", value);
                return value;

            case BOOL_IN:
            case INT_IN:
            case LONG_IN:
            case FLOAT_IN:
            case DOUBLE_IN:
            case STRING_IN:
                // In primitives are passed through exactly as the client supplied them.
                value = arg.getValue();
                LOG.debug("primitive in arg {}", value);
                return value;

            case GRAPH:
                // Yields a replicated graph carrying only the properties and labels this algorithm
                // uses.
                return getGraphArg(arg, session, graphNameMapping, otherArguments);

            case NODE_PROPERTY:
            case EDGE_PROPERTY:
                return getPropertyArgument(arg, metaDataArg, session, graphNameMapping);
            case COLLECTION:
                // Collections and maps are pinned by name, like out scalars.
                value = getArgValue(instanceManager::pinCollection, session, arg.getName());
                LOG.debug("collection arg {} pinned", arg.getName());
                return value;
            case MAP:
                value = getArgValue(instanceManager::pinMap, session, arg.getName());
                LOG.debug("map arg {} pinned", arg.getName());
                return value;
            case GENERIC_FILTER:
                graphName = graphNameMapping.get(((GraphMetaType) metaDataArg.getMetaType()).getBinding());
                // Checked here so an unresolved binding fails with a clear message before
                // prepareFilter is called.
                if (graphName == null) {
                    throw new IllegalArgumentException("no corresponding graph found for filter arg");
                }
                GraphFilter filterExpr = (GraphFilter) arg.getValue();

                value = instanceManager.prepareFilter(session, graphName, filterExpr);
                LOG.debug("filter arg '{}' parsed", filterExpr);
                return value;
            default:
                // Any type not listed, including PATH_FINDING_FILTER if it reached here, is
                // rejected.
                throw new IllegalArgumentException("unknown argument type: " + arg.getType());
        }
    }

    /**
     * Returns a copy with missingArg inserted at pos, shifting the rest right. For example, seven
     * args and pos 5 give eight: indices 0 to 4 copied, missingArg at 5, old 5 and 6 moved to 6
     * and 7.
     */
    private Argument[] hackToAddMissingBfsArguments(Argument[] args, int pos, Argument missingArg) {
        LOG.debug("add missing arguments for legacy filtered Bfs call");

        Argument[] newArgs = new Argument[args.length + 1];
        System.arraycopy(args, 0, newArgs, 0, pos);
        newArgs[pos] = missingArg;
        System.arraycopy(args, pos, newArgs, pos + 1, args.length - pos);
        return newArgs;
    }

    /**
     * Invokes the algorithm corresponding to this invokeable with the given arguments.
     *
     * @param origin task context of the request
     * @param session session
     * @param args      program arguments
     * @param <T>       return type
     * @return {@link AnalysisResult} with the return value of the algorithm
     */
    public <T> AnalysisResult<T> invoke(TaskContext origin, Session session, Argument[] args) {
        // Algorithms may run only on threads of the analysis or fast-track analysis pool.
        assert Server.inPool(PoolType.ANALYSIS_POOL) || Server.inPool(PoolType.FAST_TRACK_ANALYSIS_POOL);

        // Filled by checkTypes; it is declared outside the try so the finally block can clean up
        // whatever coercions were registered, even if a later step throws.
        List<PropertyCoerce> coercions = new LinkedList<>();
        try {
            Class<?>[] actual = getMetaDataArgumentTypes();
            // When the filtered BFS builtin is called with fewer arguments than its metadata
            // declares, Integer.MAX_VALUE is inserted as the int argument at position 5 before
            // type checking.
            if (Objects.equals(getId(), "pgx_builtin_o1_filtered_bfs") && actual.length != args.length) {
                args = hackToAddMissingBfsArguments(args, 5, Argument.createIntInArg(Integer.MAX_VALUE));
            }

            BiMap<String,String> graphNameMapping = argumentChecker.checkTypes(session, args, coercions);
            // A zero-argument call passes, but any non-empty argument list must contain at least
            // one graph.
            if (graphNameMapping.isEmpty() && args.length > 0) {
                throw new IllegalArgumentException("no graph found in argument list");
            }

            argumentChecker.outArgsCheck(session, args, graphNameMapping);

            // Coercions run after all checks pass and before any argument is converted or pinned.
            coercions.forEach(PropertyCoerce::onBeforeInvocation);

            Object[] methodArguments = getMethodArguments(session, args, graphNameMapping);
            AnalysisResult<T> result = invoke(origin, methodArguments);
            // The private invoke rethrows every failure except interruption, so a false success
            // here means the run was canceled and the after-hooks are skipped.
            if (result.isSuccess()) {
                coercions.forEach(PropertyCoerce::onAfterInvocation);
            }
            return result;
        } finally {
            // Each cleanup error is logged and swallowed, so one failing coercion neither stops
            // the others nor hides an exception thrown from the try block.
            for (PropertyCoerce coerce : coercions) {
                try {
                    coerce.cleanup();
                } catch (Throwable t) {
                    LOG.error(t.getMessage(), t);
                }
            }
        }
    }

    /**
     * Builds a filter evaluator that also knows the source and destination vertex ids, read from
     * positions 2 and 3 of the values converted so far; the casts require those values to be
     * Integer.
     */
    private ConcurrentFilterEvaluator compatibilityHack250(Session session, String graphName,
                                                           List<Object> argValues, GraphFilter value) {
        // legacy path finding algorithms take the source and destination vertex ids as third and fourth argument
        ErrorMessages.requireNonNull(id, "id");
        if (LEGACY_PATH_FINDING_ALGORITHMS.contains(id)) {
            int srcVertexId = (int) argValues.get(2);
            int dstVertexId = (int) argValues.get(3);

            return instanceManager.prepareFilter(session, graphName, value, srcVertexId, dstVertexId);
        } else {
            throw new IllegalArgumentException(
                ErrorMessages.getMessage("UNSUPPORTED_PATH_FINDING_ALGORITHM", id));
        }
    }

    /**
     * Takes the first name match ignoring case; Optional.get throws NoSuchElementException when
     * there is none.
     */
    private static Method getMethod(Class<?> clazz, SmAlgorithmMetaData algorithmMetaData) {
        return Arrays.stream(clazz.getDeclaredMethods())
            .filter(m -> m.getName().equalsIgnoreCase(algorithmMetaData.getProcedureName())).findFirst().get();
    }

    /**
     * Expects exactly two public constructors and picks the one with more parameters, the one
     * taking the task context plus UDF adapters.
     */
    private static Constructor getConstructor(Class<?> clazz) {
        assert clazz.getConstructors().length == 2;

        return Arrays.stream(clazz.getConstructors()).max(Comparator.comparing(Constructor::getParameterCount)).get();
    }

    /**
     * Pairs constructor parameter i with metadata entry i - 1 and asserts the parameter's simple
     * class name equals that entry's interface name. The result has one entry per external method.
     */
    private static ExternalMethodInformation[] getExternalMethodInformation(Constructor constructor,
                                              SmAlgorithmMetaData algorithmMetaData) {
        Class<?>[] constructorArguments = constructor.getParameterTypes();
        List<ExternalMethodInformation> methodInformation = algorithmMetaData.getExternalMethodsInfo();
        // first argument is the task context
        assert constructorArguments.length - 1 == methodInformation.size();
        ExternalMethodInformation[] externalMethodInfos =
            new ExternalMethodInformation[methodInformation.size()];

        for (int i = 1; i < constructorArguments.length; i++) {
            Class<?> argumentType = constructorArguments[i];
            ExternalMethodInformation methodInfo = methodInformation.get(i - 1);
            assert argumentType.getSimpleName().equals(methodInfo.getInterfaceName());
            externalMethodInfos[i - 1] = methodInfo;
        }

        return externalMethodInfos;
    }

    String getFunctionName() {
        return algorithmMetaData.getProcedureName();
    }

    private ReturnType getReturnType() {
        return algorithmMetaData.getReturnType();
    }

    /**
     * Each public argument type is derived from the meta type together with the argument's kind.
     */
    ArgumentType[] getArgumentTypes() {
        return algorithmMetaData.getArguments().stream()
            .map(arg -> arg.getMetaType().getArgumentType(arg.getArgumentKind()))
            .toArray(ArgumentType[]::new);
    }

    /**
     * Generated Java types of the metadata arguments; invoke uses only the array length, for the
     * BFS argument count check.
     */
    private Class<?>[] getMetaDataArgumentTypes() {
        return algorithmMetaData.getArguments().stream()
            .map(arg -> arg.getMetaType().getGeneratedType())
            .toArray(Class[]::new);
    }

    /**
     * Measures wall-clock time in the finally block, so the time is set even when handleThrowable
     * throws. Interruption returns a canceled, unsuccessful result; every other caught failure
     * leaves as a RuntimeException.
     */
    private <T> AnalysisResult<T> invoke(TaskContext origin, Object[] args) {
        AnalysisResult<T> result = new AnalysisResult<>();
        long start = System.currentTimeMillis();

        try {
            T returnValue = invokeMethod(origin, args);
            result.setReturnValue(returnValue);
            result.setSuccess(true);
        } catch (InvocationTargetException | IllegalAccessException | InstantiationException e) {
            handleReflectionException(result, e);
            return result;
        } catch (ClassCastException e) {
            handleThrowable(result, e);
            return result;
        } finally {
            long millis = System.currentTimeMillis() - start;
            result.setExecutionTimeMs(millis);
        }
        return result;
    }

    /**
     * Every call creates a new algorithm instance. The UDF evaluation context is closed as soon as
     * the method returns, so the adapters are usable only during that call. The return cast is
     * unchecked.
     */
    private <T> T invokeMethod(TaskContext origin, Object[] args) throws IllegalAccessException,
        InvocationTargetException, InstantiationException {
        LOG.trace("invoke method via reflection");
        try (UdfEvaluationContext context = UdfEvaluationContext.create()) {
            Object app = constructor.newInstance(getConstructorArguments(origin, context));
            return (T) method.invoke(app, args);
        }
    }

    /**
     * Slot 0 holds the task context and slot i holds the adapter for external method i - 1; the
     * loop bound matches because the constructor has one parameter more than there are external
     * methods.
     */
    private Object[] getConstructorArguments(TaskContext origin, UdfEvaluationContext context) {
        Object[] arguments = new Object[1 + externalMethodInformation.length];
        arguments[0] = origin;
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        for (int i = 1; i < parameterTypes.length; i++) {
            arguments[i] = getUdfAdapterInstance(externalMethodInformation[i - 1], context);
        }
        return arguments;
    }

    /**
     * Looks up the UDF by namespace and function name and type-checks it against the metadata. It
     * then wraps a new executor in an adapter typed to the declared return class.
     */
    private Object getUdfAdapterInstance(ExternalMethodInformation methodInformation, UdfEvaluationContext context) {
        UdfManager udfManager = instanceManager.getUdfManager();
        String namespace = methodInformation.getNamespace();
        String functionName = methodInformation.getFunctionName();
        Udf udf = udfManager.getUdf(namespace, functionName);
        argumentChecker.udfTypeCheck(udf, methodInformation);
        UdfExecutor executor = udfManager.createExecutor(udf);
        Class<?> returnType = methodInformation.getReturnType().getTypeClass();

        return UdfAdapter.createUdfAdapter(returnType, executor, context);
    }

    /**
     * Reflection wraps the algorithm's own exception, so the cause decides between cancellation
     * and failure.
     */
    private void handleReflectionException(AnalysisResult<?> result, ReflectiveOperationException exception) {
        result.setSuccess(false);
        result.setReturnValue(null);
        Throwable cause = exception.getCause();

        if (cause instanceof ParallelExecutionException) {
            handleParallelExecutionException(result, (ParallelExecutionException) cause);
        } else if (cause instanceof InterruptedException) {
            handleInterruptedException(result, (InterruptedException) cause);
        } else {
            handleThrowable(result, cause);
        }
    }

    /**
     * Unwraps at most one RuntimeException level. For example,
     * ParallelExecutionException(RuntimeException(InterruptedException)) reaches the interrupted
     * branch and marks the run canceled.
     */
    private void handleParallelExecutionException(AnalysisResult<?> result, ParallelExecutionException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException && cause.getCause() != null) {
            cause = cause.getCause();
        }

        if (cause instanceof InterruptedException) {
            handleInterruptedException(result, (InterruptedException)cause);
        } else {
            handleThrowable(result,cause);
        }
    }

    /**
     * Records cancellation only: no exception is set and nothing is thrown, so invoke returns the
     * result normally.
     */
    private void handleInterruptedException(AnalysisResult<?> result, InterruptedException ie) {
        LOG.debug("invocation was interrupted", ie);
        result.setCanceled(true);
    }

    /**
     * The exception is stored on the result and then rethrown wrapped, so callers never receive
     * this result object.
     */
    private void handleThrowable(AnalysisResult<?> result, Throwable t) {
        result.setCanceled(false);
        result.setException(t);
        throw new RuntimeException(t.getMessage(), t);
    }

}
