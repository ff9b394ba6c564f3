package oracle.pgx.engine.instance;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.compilers.PgqlCompilation;
import oracle.pgx.engine.invocation.Invokeable;
import oracle.pgx.engine.mllib.DeepWalkServerModel;
import oracle.pgx.engine.mllib.MlServerModel;
import oracle.pgx.engine.mllib.Pg2vecServerModel;
import oracle.pgx.engine.pgql.CachedPgqlResultSet;
import oracle.pgx.engine.pgql.CachedPreparedStatement;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.commonneighbor.SegmentIndexStore;
import oracle.pgx.runtime.delta.changeset.ChangeSet;

/**
 * Per-session caches for different types of objects.
 */
public class SessionCache {

    /**
     * When this size is reached the whole compilation cache is cleared rather than evicting single
     * entries.
     */
    private static final int MAX_PGQL_QUERY_COMPILATIONS = 1000;

    /**
     * Most maps here are plain HashMaps with no synchronization of their own, so callers must
     * serialize access; only the user data, PGQL compilations, result sets and prepared statements
     * maps are safe for concurrent use.
     */
    private final Map<String, MlServerModel> mlModels;
    private final Map<String, CachedScalar> scalars;
    private final Map<String, CachedCollection> collections;
    private final Map<String, CachedMap> maps;
    private final Map<String, Invokeable> invokeables;
    private final Map<String, Object> userData;
    private final Map<String, PgqlCompilation> pgqlQueryCompilations;
    private final Map<String, CachedPgqlResultSet> pgqlResultSets;
    private final Map<String, CachedPreparedStatement> preparedStatements;
    private final Map<String, Map<GmEdgeTable, SegmentIndexStore>> segmentIndexStores;
    private final Map<String, ChangeSet> changeSets;
    private final Map<String, CollectionContainer> collectionContainers;
    private final Map<String, CachedEntityTable<?>> frames;

    public SessionCache() {
        mlModels = new HashMap<>();
        scalars = new HashMap<>();
        collections = new HashMap<>();
        maps = new HashMap<>();
        invokeables = new HashMap<>();
        // Wrapped in a synchronized map, which allows null values; ConcurrentHashMap does not.
        userData = Collections.synchronizedMap(new HashMap<>());
        // ConcurrentHashMap rejects null keys and values, so query strings and compilations must
        // be non-null.
        pgqlQueryCompilations = new ConcurrentHashMap<>();
        pgqlResultSets = new ConcurrentHashMap<>();
        preparedStatements = new ConcurrentHashMap<>();
        segmentIndexStores = new HashMap<>();
        changeSets = new HashMap<>();
        collectionContainers = new HashMap<>();
        frames = new HashMap<>();
    }

    /**
     * Adds a <code>ChangeSet</code> with the given {@code name}.
     */
    public void addChangeSet(String name, ChangeSet changeSet) {
        changeSets.put(name, changeSet);
    }

    /**
     * Gets the <code>ChangeSet</code> with the given {@code name}.
     */
    public ChangeSet getChangeSet(String name) {
        return changeSets.get(name);
    }

    /**
     * Gets and removes the <code>ChangeSet</code> with the given {@code name}.
     */
    public ChangeSet removeChangeSet(String name) {
        return changeSets.remove(name);
    }

    /**
     * Adds a <code>CachedScalar</code> with the given {@code name}.
     *
     * @param name name for the scalar
     * @param value value to add
     */
    public void addScalar(String name, CachedScalar value) {
        scalars.put(name, value);
    }

    /**
     * Gets the <code>CachedScalar</code> with a given {@code name}.
     *
     * @param name name of scalar to get
     *
     * @return scalar with given name if present, {@code null} otherwise
     */
    public CachedScalar getScalar(String name) {
        return scalars.get(name);
    }

    /**
     * Gets and removes the <code>CachedScalar</code> with a given {@code name}.
     *
     * @param name name of scalar to remove
     *
     * @return the removed scalar
     */
    public CachedScalar removeScalar(String name) {
        return scalars.remove(name);
    }

    /**
     * Adds a <code>CachedCollection</code> with the given {@code name}.
     *
     * @param name name for the collection
     * @param col collection to add
     */
    public void addCollection(String name, CachedCollection col) {
        collections.put(name, col);
    }

    public void addWrappedCollection(String name, CollectionContainer col) {
        collectionContainers.put(name, col);
    }

    /**
     * Gets the <code>Collection</code> with a given {@code name}.
     *
     * @param name name of collection to get
     *
     * @return collection with given name if present, {@code null} otherwise
     */
    public CachedCollection getCollection(String name) {
        return collections.get(name);
    }

    /**
     * Returns all cached collections.
     *
     * @return collections
     */
    public Collection<CachedCollection> getCollections() {
        // Returns a live view of the map; removing an entry through this view removes it from the
        // cache.
        return collections.values();
    }

    /**
     * Gets and removes a <code>Collection</code> with a given {@code name}.
     *
     * @param name name of collection to remove
     *
     * @return the removed collection
     */
    public CachedCollection removeCollection(String name) {
        return collections.remove(name);
    }

    /**
     * Adds a <code>Map</code> with the given {@code name}.
     *
     * @param name name for the map
     * @param map map to add
     */
    public void addMap(String name, CachedMap map) {
        maps.put(name, map);
    }

    /**
     * Gets the <code>Map</code> with a given {@code name}.
     *
     * @param name name of map to get
     *
     * @return map with given name if present, {@code null} otherwise
     */
    public CachedMap getMap(String name) {
        return maps.get(name);
    }

    /**
     * Returns all cached maps.
     *
     * @return maps
     */
    public Collection<CachedMap> getMaps() {
        return maps.values();
    }

    /**
     * Gets and removes the <code>Map</code> with a given {@code name}.
     *
     * @param name name of map to remove
     *
     * @return the removed map
     */
    public CachedMap removeMap(String name) {
        return maps.remove(name);
    }

    /**
     * Adds an <code>Invokeable</code> with the given {@code name}.
     *
     * @param name name for the invokeable
     * @param invokeable invokeable to add
     */
    public void addInvokeable(String name, Invokeable invokeable) {
        invokeables.put(name, invokeable);
    }

    /**
     * Gets the <code>Invokeable</code> with a given {@code name}.
     *
     * @param name name of invokeable to get
     *
     * @return invokeable with given name if present, {@code null} otherwise
     */
    public Invokeable getInvokeable(String name) {
        return invokeables.get(name);
    }

    /**
     * Gets and removes the <code>Invokeable</code> with a given {@code name}.
     *
     * @param name name of invokeable to remove
     *
     * @return the removed invokeable
     */
    public Invokeable removeInvokeable(String name) {
        return invokeables.remove(name);
    }

    /**
     * Adds some generic user data with the given {@code key}, which can be arbitrary string.
     * An object already stored under the same key is replaced.
     *
     * @param key the unique key for the given user data object. Must not be null.
     * @param data arbitrary object to cache
     */
    public void addUserData(String key, Object data) {
        userData.put(key, data);
    }

    /**
     * Gets an identified generic user data object.
     *
     * @param key the unique key for the given user data object. Must not be null.
     * @return user data associated with the given key, null otherwise
     */
    public Object getUserData(String key) {
        return userData.get(key);
    }

    /**
     * Returns all cached invokeables.
     *
     * @return invokeables
     */
    public Collection<Invokeable> getInvokeables() {
        return invokeables.values();
    }

    public void addPgqlResultSet(String queryId, CachedPgqlResultSet resultSet) {
        pgqlResultSets.put(queryId, resultSet);
    }

    public void addPg2vecModel(String modelName, Pg2vecServerModel model) {
        mlModels.put(modelName, model);
    }

    public void addDeepWalkModel(String modelName, DeepWalkServerModel model) {
        mlModels.put(modelName, model);
    }

    /**
     * Returns all cached machine learning models.
     *
     * @return models
     */
    public Map<String, MlServerModel> getMlModels() {
        // Returns the backing map itself, so changes made by callers change the cache.
        return mlModels;
    }

    public MlServerModel getMlModelByName(String modelName) {
        return mlModels.get(modelName);
    }

    /**
     * Gets and removes the machine learning model with a given {@code modelName}.
     *
     * @param modelName name of model to remove
     *
     * @return the removed model
     */
    public MlServerModel removeMlModel(String modelName) {
        return mlModels.remove(modelName);
    }

    public void addPreparedStatement(String preparedStatementId, CachedPreparedStatement preparedStatement) {
        preparedStatements.put(preparedStatementId, preparedStatement);
    }

    public Optional<PgqlCompilation> getPgqlQueryCompilation(String queryString) {
        return Optional.ofNullable(pgqlQueryCompilations.get(queryString));
    }

    public void addPgqlQueryCompilation(String queryString, PgqlCompilation queryGraph) {
        // The size check and the clear are separate steps, so concurrent adds can overshoot the
        // limit before a later add clears the map.
        if (pgqlQueryCompilations.size() >= MAX_PGQL_QUERY_COMPILATIONS) {
            pgqlQueryCompilations.clear();
        }
        pgqlQueryCompilations.put(queryString, queryGraph);
    }

    public CachedPgqlResultSet getPgqlResultSet(String queryId) {
        return pgqlResultSets.get(queryId);
    }

    public Collection<CachedPgqlResultSet> getPgqlResultSets() {
        return pgqlResultSets.values();
    }

    public CachedPreparedStatement getPreparedStatement(String preparedStatementId) {
        return preparedStatements.get(preparedStatementId);
    }

    public CachedPgqlResultSet removePgqlResultSet(String queryId) {
        return pgqlResultSets.remove(queryId);
    }

    public CachedPreparedStatement removePreparedStatement(String preparedStatementId) {
        return preparedStatements.remove(preparedStatementId);
    }

    public void addSegmentIndexStore(String graphName, Map<GmEdgeTable, SegmentIndexStore> segmentIndexStore) {
        segmentIndexStores.put(graphName, segmentIndexStore);
    }

    public Map<GmEdgeTable, SegmentIndexStore> getSegmentIndexStores(String graphName) {
        return segmentIndexStores.get(graphName);
    }

    public CollectionContainer removeWrappedCollection(String collectionNamespace) {
        return collectionContainers.remove(collectionNamespace);
    }

    public CollectionContainer getCollectionContainer(String collectionNamespace) {
        return collectionContainers.get(collectionNamespace);
    }

    public Map<String, CachedEntityTable<?>> getFrames() {
        return frames;
    }

    public void addFrame(String frameUid, CachedEntityTable<?> frame) {
        frames.put(frameUid, frame);
    }

    public CachedEntityTable<?> getFrame(String frameUid) {
        return frames.get(frameUid);
    }

    public CachedEntityTable<?> removeFrame(String frameUid) {
        return frames.remove(frameUid);
    }
}
