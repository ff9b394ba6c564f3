/*
 * Runs frame (row table) operations for the engine: loading from and storing to persistence,
 * column projection, vector flattening, head/tail extraction, counting, printing, conversion to a
 * PGQL result set, and release. Each public method enqueues work on Server and returns a
 * PgxFuture. Multi-step operations chain requests with thenCompose, so cache lookups and cache
 * updates (the steps that assert Server.inSync) run as their own tasks around the heavier read or
 * transform step. The transformations follow one path: pin the frame, validate it, build a working
 * table with extractTablePreTransformation, and run a table transformation. The result is then
 * either written back into the cached table (in place) or wrapped in a new CachedRowTable and
 * registered under a derived name.
 */
package oracle.pgx.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.CoreFrameApi;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.GraphTableConfig;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.frames.FramePrettyPrinter;
import oracle.pgx.engine.frames.FrameToPgqlResultSetConverter;
import oracle.pgx.engine.instance.CachedEntityTable;
import oracle.pgx.engine.instance.CachedGraph;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.engine.instance.CachedRowTable;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.persistence.PersistenceManager;
import oracle.pgx.engine.pgql.CachedPgqlResultSet;
import oracle.pgx.engine.pgql.PgqlResultSetProxyImpl;
import oracle.pgx.engine.util.FrameMetaDataUtils;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.EntityTableWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.tables.ExtractTableTransformation;
import oracle.pgx.runtime.tables.FlattenTableTransformation;
import oracle.pgx.runtime.tables.TableProjectionTransformation;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class CoreFrameImpl implements CoreFrameApi {

    /**
     * Session frame registry, used to pin, register and release frames and to pin individual frame
     * properties.
     */
    private final InstanceManager instanceManager;

    /**
     * Reads row tables for loadRowFrame and writes them for storeFrame.
     */
    private final PersistenceManager persistenceManager;

    @Inject
    public CoreFrameImpl(InstanceManager instanceManager, PersistenceManager persistenceManager) {
        this.instanceManager = instanceManager;
        this.persistenceManager = persistenceManager;
    }

    /**
     * Chains three requests: a FRAME_CACHE_LOOKUP that rejects a taken name, a READ_FRAME that
     * reads and wraps the table, and a FRAME_CACHE_UPDATE that registers it and yields its
     * metadata. Each stage is tied to promise with cancelOn, and the chain ends by completing
     * promise with the final metadata or failure.
     */
    @Override
    public synchronized PgxFuture<FrameMetaData> loadRowFrame(String sessionId, GraphTableConfig config) {
        PgxFuture<FrameMetaData> promise = new PgxFuture<>();

        return Server.enqueue(new FunctionRequest<PgxFuture<Void>>(sessionId, TaskType.FRAME_CACHE_LOOKUP, (session, request) -> {
            assert Server.inSync();

            // A null name skips the duplicate check, so only named frames can fail here, and that
            // happens before any data is read.
            String name = config.getName();
            if (name != null) {
                if (instanceManager.getFrame(session, name) != null) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("FRAME_NAME_TAKEN", name));
                }
            }
            // The value is only a placeholder; the next stage ignores it, shown by its parameter
            // name pill.
            return null;
        })).cancelOn(promise).thenCompose(
                pill -> Server.enqueue(new FunctionRequest<CachedRowTable>(sessionId, TaskType.READ_FRAME, (session, request) -> {
                    String name = config.getName();
                    // Runs outside the cache-lookup task; only the result is passed on, wrapped
                    // under the configured name.
                    GmRowTableWithProperties rowTable = persistenceManager.readRowTable(request, config);
                    return CachedRowTable.buildCachedRowTable(session, name, rowTable);
                }))).cancelOn(promise).thenCompose(
                cachedRowTable -> Server.enqueue(new FunctionRequest<FrameMetaData>(sessionId, TaskType.FRAME_CACHE_UPDATE, (session, request) -> {
                    assert Server.inSync();
                    String name = config.getName();
                    // Registration runs in its own synchronized cache-update task, and its
                    // returned metadata becomes the result of the whole chain.
                    return instanceManager.registerFrame(session, name, cachedRowTable);
                }))
        )
                .cancelOn(promise)
                .thenComplete(promise);
    }

    /**
     * Only row-table frames can be stored; other kinds fail with IllegalStateException before
     * anything is written. The properties named in config are pinned and type-checked before
     * writeRowTable runs, so a type mismatch aborts the write. overwrite is passed through
     * unchanged.
     */
    @Override
    public PgxFuture<Void> storeFrame(String sessionId, String frameUid, GraphTableConfig config, boolean overwrite) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.STORE_FRAME, (session, request) -> {
            CachedEntityTable<?> frame = instanceManager.pinFrame(session, frameUid);
            if (frame instanceof CachedRowTable) {
                CachedRowTable cachedRowTable = (CachedRowTable) frame;
                Collection<CachedProperty> properties =
                        pinFrameProperties(session, frameUid, config.getProps());
                persistenceManager.writeRowTable(request, cachedRowTable.get(), properties, config, overwrite);
            } else {
                throw new IllegalStateException("storing frames that are not row tables is not supported");
            }
        }));
    }

    /**
     * Pins each configured property by name, in the configs' iteration order, and requires its
     * cached type to equal the configured type. The first mismatch throws, and the message names
     * the actual property and its actual type. An empty config list yields an empty collection.
     */
    private Collection<CachedProperty> pinFrameProperties(
            Session session,
            String frameUid,
            Collection<GraphPropertyConfig> configs) {
        Collection<CachedProperty> props = new ArrayList<>(configs.size());
        for (GraphPropertyConfig given : configs) {
            CachedProperty prop = instanceManager.pinFrameProperty(session, frameUid, given.getName());
            if (prop.getType() != given.getType()) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_UNEXPECTED_TYPE",
                        prop.getName(), prop.getType()));
            }
            props.add(prop);
        }
        return props;
    }

    /**
     * columnMappings maps existing column names (keys) to output names (values). Every key must
     * exist in the frame, and no two values may be equal. For example, {a->x, b->x} fails on the
     * second x. Without inPlace, the result becomes a new frame named after the original plus
     * "_extracted".
     */
    @Override
    public PgxFuture<FrameMetaData> selectFrame(
            String sessionId,
            String frameId,
            LinkedHashMap<String, String> columnMappings,
            boolean inPlace) {

        PgxFuture<FrameMetaData> promise = new PgxFuture<>();

        return Server
                .enqueue(new FunctionRequest<CachedRowTable>(sessionId, TaskType.TRANSFORM_FRAME, (session, request) -> {
                    CachedEntityTable<?> frame = instanceManager.pinFrame(session, frameId);
                    // Only in-place mode requires the frame to be writable and its parent graph
                    // unpublished; a copy leaves the original frame registered as it was.
                    if (inPlace) {
                        checkNotReadOnlyFrame(frame);
                    }
                    throwIfNotRowFrame(frame);
                    CachedRowTable cachedRowTable = (CachedRowTable) frame;
                    // Validation runs before any table is built, so a bad mapping fails without
                    // doing any transformation work.
                    validateInputColumns(frameId, cachedRowTable, columnMappings.keySet());
                    validateOutputColumns(frameId, columnMappings.values());
                    DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
                    final GmRowTableWithProperties mutantTableWithProperties =
                            extractTablePreTransformation(dataStructureFactory, cachedRowTable);
                    final TableProjectionTransformation transformation =
                            new TableProjectionTransformation(inPlace, columnMappings);
                    final GmRowTableWithProperties extractedTable =
                            transformation.transform(dataStructureFactory, mutantTableWithProperties);

                    if (inPlace) {
                        updateOriginalCachedTable(session, cachedRowTable, extractedTable);
                        return cachedRowTable;
                    }
                    // For example, a frame named "people" produces a new frame named
                    // "people_extracted", the same suffix that head and tail use.
                    String frameName = frame.getName();
                    final String newFrameName = frameName + "_" + "extracted";
                    return CachedRowTable.buildCachedRowTable(session, newFrameName, extractedTable);
                }))
                .cancelOn(promise)
                .thenCompose(cachedRowTable -> updateFrameCacheAfterTransformation(sessionId, frameId, inPlace, cachedRowTable))
                .cancelOn(promise)
                .thenComplete(promise);
    }

    /**
     * Every requested name must be a key of the frame's property map; the first missing one throws
     * with the frame id. An empty set passes.
     */
    private void validateInputColumns(String frameId, CachedEntityTable<?> cachedTable, Set<String> inputColumns) {
        Map<String, CachedProperty> cachedProperties = cachedTable.getProperties();
        inputColumns.forEach(inputColumn -> {
            if (!cachedProperties.containsKey(inputColumn)) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("FRAME_PROPERTY_NOT_FOUND", inputColumn, frameId));
            }
        });
    }

    /**
     * Rejects duplicates by remembering each name seen. For example, ["x", "y", "x"] throws on the
     * third entry. An empty collection passes. Names are compared only with each other, not with
     * the frame's existing columns.
     */
    private void validateOutputColumns(String frameId, Collection<String> outputColumns) {
        Set<String> checkedOutputColumns = new HashSet<>();
        outputColumns.forEach(outputColumn -> {
            if (checkedOutputColumns.contains(outputColumn)) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_ALREADY_INDICATED_IN_FRAME_OUTPUT", outputColumn, frameId));
            }
            checkedOutputColumns.add(outputColumn);
        });
    }

    /**
     * Collecting columns into a set drops duplicates in the array. Each chosen column must be a
     * vector property. Its elements become separate columns named with the element index, and the
     * other columns keep their names.
     */
    @Override
    public PgxFuture<FrameMetaData> flattenFrame(
            String sessionId,
            String frameId,
            boolean inPlace,
            String[] columns) {

        PgxFuture<FrameMetaData> promise = new PgxFuture<>();

        return Server
                .enqueue(new FunctionRequest<CachedRowTable>(sessionId, TaskType.TRANSFORM_FRAME, (session, request) -> {
                    CachedEntityTable<?> frame = instanceManager.pinFrame(session, frameId);
                    if (inPlace) {
                        checkNotReadOnlyFrame(frame);
                    }
                    throwIfNotRowFrame(frame);
                    CachedRowTable cachedRowTable = (CachedRowTable) frame;
                    Set<String> columnsToFlattenNames = Arrays.stream(columns).collect(Collectors.toSet());
                    validateInputColumns(frameId, cachedRowTable, columnsToFlattenNames);

                    // The get below cannot return null, because validateInputColumns has already
                    // confirmed that every name is a key of this map.
                    Map<String, CachedProperty> properties = cachedRowTable.getProperties();
                    columnsToFlattenNames.forEach(columnName -> {
                                int dimension = properties.get(columnName).getDimension();
                                // Scalar properties have a dimension below 1 and are rejected,
                                // because only vectors can be split into element columns.
                                if (dimension < 1) {
                                    throw new IllegalArgumentException(ErrorMessages.getMessage("FLATTENED_PROPERTY_IS_NOT_A_VECTOR_PROPERTY", columnName));
                                }
                            }
                    );

                    // collect the output column names and check them to be unique
                    List<String> outputColumnNames = new ArrayList<>();
                    // Predicts the transformation's output names so clashes are caught up front.
                    // For example, vector "v" of dimension 3 beside an existing column "v_1"
                    // yields v_0, v_1, v_2, v_1, so validateOutputColumns throws on the second
                    // v_1.
                    for (CachedProperty cachedProp : frame.getProperties().values()) {
                        String propName = cachedProp.getName();
                        if (columnsToFlattenNames.contains(propName)) {
                            int dimension = cachedProp.getDimension();
                            for (int d = 0; d < dimension; d++) {
                                outputColumnNames.add(propName + "_" + d);
                            }
                        } else {
                            outputColumnNames.add(propName);
                        }
                    }

                    validateOutputColumns(frameId, outputColumnNames);

                    DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
                    final GmRowTableWithProperties mutantTableWithProperties =
                            extractTablePreTransformation(dataStructureFactory, cachedRowTable);
                    final FlattenTableTransformation transformation =
                            new FlattenTableTransformation(inPlace, columnsToFlattenNames);
                    final GmRowTableWithProperties extractedTable =
                            transformation.transform(dataStructureFactory, mutantTableWithProperties);

                    if (inPlace) {
                        updateOriginalCachedTable(session, cachedRowTable, extractedTable);
                        return cachedRowTable;
                    }
                    // The copy is named after the original plus "_flattened", for example
                    // "people_flattened".
                    final String newFrameName = frame.getName() + "_" + "flattened";
                    return CachedRowTable.buildCachedRowTable(session, newFrameName, extractedTable);
                }))
                .cancelOn(promise)
                .thenCompose(cachedRowTable -> updateFrameCacheAfterTransformation(sessionId, frameId, inPlace, cachedRowTable))
                .cancelOn(promise)
                .thenComplete(promise);
    }

    /**
     * Head and tail share extractFrame and differ only in the fromTop flag: true here, false in
     * frameTail.
     */
    @Override
    public PgxFuture<FrameMetaData> frameHead(String sessionId, String frameId, long rowLimit, boolean inPlace) {
        return extractFrame(sessionId, frameId, rowLimit, true, inPlace);
    }

    @Override
    public PgxFuture<FrameMetaData> frameTail(String sessionId, String frameId, long rowLimit, boolean inPlace) {
        return extractFrame(sessionId, frameId, rowLimit, false, inPlace);
    }

    /**
     * rowLimit and fromTop go unchanged to ExtractTableTransformation, which selects the rows. The
     * surrounding steps (read-only check in place, row-frame check, write-back or new "_extracted"
     * frame, cache update) match selectFrame and flattenFrame.
     */
    private PgxFuture<FrameMetaData> extractFrame(
            String sessionId,
            String frameId,
            long rowLimit,
            boolean fromTop,
            boolean inPlace) {

        PgxFuture<FrameMetaData> promise = new PgxFuture<>();

        return Server
                .enqueue(new FunctionRequest<CachedRowTable>(sessionId, TaskType.TRANSFORM_FRAME, (session, request) -> {
                    CachedEntityTable<?> frame = instanceManager.pinFrame(session, frameId);
                    if (inPlace) {
                        checkNotReadOnlyFrame(frame);
                    }
                    throwIfNotRowFrame(frame);
                    CachedRowTable cachedRowTable = (CachedRowTable) frame;
                    DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
                    final GmRowTableWithProperties mutantTableWithProperties =
                            extractTablePreTransformation(dataStructureFactory, cachedRowTable);
                    final ExtractTableTransformation transformation =
                            new ExtractTableTransformation(inPlace, fromTop, rowLimit);
                    final GmRowTableWithProperties extractedTable =
                            transformation.transform(dataStructureFactory, mutantTableWithProperties);

                    if (inPlace) {
                        updateOriginalCachedTable(session, cachedRowTable, extractedTable);
                        return cachedRowTable;
                    }
                    final String newFrameName = frame.getName() + "_" + "extracted";
                    return CachedRowTable.buildCachedRowTable(session, newFrameName, extractedTable);
                }))
                .cancelOn(promise)
                .thenCompose(cachedRowTable -> updateFrameCacheAfterTransformation(sessionId, frameId, inPlace, cachedRowTable))
                .cancelOn(promise)
                .thenComplete(promise);
    }

    /**
     * Unlike the other operations, this one does not require a row frame. It casts the cached
     * value to EntityTableWithProperties and returns the element count of its entity table, boxed
     * as a Long.
     */
    @Override
    public PgxFuture<Long> frameCount(String sessionId, String frameId) {

        return Server
                .enqueue(new FunctionRequest<Long>(sessionId, TaskType.TRANSFORM_FRAME, (session, request) -> {
                    CachedEntityTable<?> frame = instanceManager.pinFrame(session, frameId);
                    EntityTableWithProperties<?> tableWithProperties =
                            (EntityTableWithProperties<?>) frame.get();
                    EntityTable table = tableWithProperties.getEntityTable();
                    return table.numElements();
                }));
    }

    /**
     * Builds the same working table as the transformations, but only reads it. numResults, from
     * and truncate go straight to the printer, and lineSeparator sets how printed lines are
     * joined.
     */
    @Override
    public PgxFuture<String> printFrame(
            String sessionId,
            String frameId,
            long numResults,
            long from,
            boolean truncate,
            String lineSeparator) {

        return Server
                .enqueue(new FunctionRequest<String>(sessionId, TaskType.TRANSFORM_FRAME, (session, request) -> {
                    CachedEntityTable<?> frame = instanceManager.pinFrame(session, frameId);
                    throwIfNotRowFrame(frame);
                    CachedRowTable cachedRowTable = (CachedRowTable) frame;
                    DataStructureFactory dataStructureFactory = request.getDataStructureFactory();
                    final GmRowTableWithProperties mutantTableWithProperties =
                            extractTablePreTransformation(dataStructureFactory, cachedRowTable);

                    FramePrettyPrinter printer = new FramePrettyPrinter(lineSeparator);
                    return printer.prettyPrint(mutantTableWithProperties, numResults, from, truncate);
                }));
    }

    /**
     * Converts a row frame into a cached PGQL result set and returns its proxy.
     */
    @Override
    public PgxFuture<PgqlResultSetProxy> frameToPgqlResultSet(String sessionId, String frameId) {
        return Server
                .enqueue(new FunctionRequest<PgqlResultSetProxy>(sessionId, TaskType.TRANSFORM_FRAME, (session, request) -> {
                    CachedEntityTable<?> frame = instanceManager.pinFrame(session, frameId);
                    throwIfNotRowFrame(frame);
                    CachedRowTable cachedRowTable = (CachedRowTable) frame;
                    CachedPgqlResultSet cachedPgqlResultSet =
                            FrameToPgqlResultSetConverter.convert(request, session, cachedRowTable);
                    PgqlResultSetProxyImpl resultSet = cachedPgqlResultSet.getResultSet();
                    // register the result set in the session cache
                    session.getCache().addPgqlResultSet(resultSet.getId(), cachedPgqlResultSet);
                    return resultSet;
                }));
    }

    /**
     * Releases this session's hold on the frame through the instance manager.
     */
    @Override
    public PgxFuture<Void> destroyFrame(String sessionId, String frameUid, boolean ignoreNotFound) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_FRAME, (session, request) -> {
            instanceManager.releaseFrame(session, frameUid);
        }));
    }

    /**
     * Builds the transformation input from the cached row table's row table and the values
     * currently held by its row properties. Values come from getRowProperties, not getProperties,
     * and are keyed by property name in a new PropertyMap. The cached entry itself is not modified
     * here.
     */
    private static GmRowTableWithProperties extractTablePreTransformation(DataStructureFactory dataStructureFactory, CachedRowTable cachedRowTable) {
        final GmRowTableWithProperties rowTableWithProperties = cachedRowTable.get();
        final GmRowTable rowTable = rowTableWithProperties.getRowTable();

        PropertyMap mutantProperties = new PropertyMap();
        cachedRowTable.getRowProperties().forEach((propName, cachedProp) -> {
            mutantProperties.put(propName, cachedProp.get());
        });
        return new GmRowTableWithProperties(rowTable, mutantProperties);
    }

    /**
     * Runs as a separate FRAME_CACHE_UPDATE task. In place, the frame is already registered under
     * frameId, so only fresh metadata is built from the updated table. Otherwise the new table is
     * registered under its derived name, and that registration supplies the metadata.
     */
    private PgxFuture<FrameMetaData> updateFrameCacheAfterTransformation(String sessionId, String frameId, boolean inPlace, CachedRowTable cachedRowTable) {
        return Server.enqueue(new FunctionRequest<FrameMetaData>(sessionId, TaskType.FRAME_CACHE_UPDATE, (session, request) -> {
            assert Server.inSync();
            if (inPlace) {
                return FrameMetaDataUtils.createFromTableWithProperties(session.getBaseUri(), frameId, cachedRowTable);
            }
            return instanceManager.registerFrame(session, cachedRowTable.getName(), cachedRowTable);
        }));
    }

    /**
     * The order matters. The new table is set first, then all old cached properties are removed,
     * and then one transient property is recreated for each column of the result. Removing first
     * keeps dropped or renamed columns from staying attached to the frame. Each new property keeps
     * the frame's parent and entity type, takes its type and dimension from the result column, and
     * receives that column's value.
     */
    private static void updateOriginalCachedTable(Session session, CachedRowTable cachedTable, GmRowTableWithProperties tableWithProperties) {
        cachedTable.set(tableWithProperties);
        cachedTable.removeAllProperties();
        tableWithProperties.getPropertiesWithNames().forEach((propertyName, prop) -> {
            CachedProperty cachedProp = new CachedProperty.TransientProperty(propertyName,
                    cachedTable.getParent(),
                    cachedTable.getEntityType(),
                    prop.getType(),
                    prop.getDimension(),
                    session);
            cachedProp.set(prop);
            cachedTable.addProperty(cachedProp);
        });
    }

    /**
     * Guards the casts to CachedRowTable that follow each call; any other table kind fails with
     * IllegalStateException.
     */
    private void throwIfNotRowFrame(CachedEntityTable<?> frame) {
        if (!(frame instanceof CachedRowTable)) {
            throw new IllegalStateException("other types of tables than row tables are not supported");
        }
    }

    /**
     * Two separate refusals. A read-only frame throws IllegalStateException, while a frame whose
     * parent graph is published throws IllegalArgumentException. A frame without a parent graph
     * skips the second check.
     */
    private void checkNotReadOnlyFrame(CachedEntityTable<?> frame) {
        if (frame.isReadOnly()) {
            throw new IllegalStateException(ErrorMessages.getMessage("NO_INPLACE_MUTATION_ON_READONLY_FRAMES"));
        }
        CachedGraph parent = frame.getParent();
        if (parent != null && parent.isPublished()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("NO_INPLACE_MUTATION_ON_PUBLISHED_GRAPHS"));
        }
    }

}
