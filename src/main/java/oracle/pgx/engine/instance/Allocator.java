/*
 * Creates and works on the engine's runtime data. This covers properties, single-value holders,
 * collections, maps, filter evaluators and the proxies that the session layer hands out. Most
 * methods translate between user-facing vertex and edge keys and internal numeric ids through a
 * KeyConverter. They convert on the way in (key2id, key2IntId, key2LongId) and convert back on the
 * way out (id2key, id2LongKey). For types other than vertex and edge, the code treats a null
 * converter as meaning values pass through unchanged. Whole-property fills and copies are split
 * into index segments run by Parallel.foreach. Filter-driven methods require a graph with a single
 * main vertex table and a single main edge table.
 */
package oracle.pgx.engine.instance;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.function.Supplier;

import oracle.pgx.api.PgxVect;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.api.filter.ResultSetFilter;
import oracle.pgx.common.GmParseException;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.Mutable;
import oracle.pgx.common.MutableDate;
import oracle.pgx.common.MutableLocalDate;
import oracle.pgx.common.MutableLocalTime;
import oracle.pgx.common.MutableLocalTimestamp;
import oracle.pgx.common.MutablePoint2D;
import oracle.pgx.common.MutableString;
import oracle.pgx.common.MutableTimeWithTimezone;
import oracle.pgx.common.MutableTimestampWithTimezone;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.Direction;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.persistence.RawGraph;
import oracle.pgx.engine.pgql.PgqlResultSetProxyImpl;
import oracle.pgx.filter.evaluation.ConcurrentFilterEvaluator;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.evaluation.collections.CollectionGenerator;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.KeyConverter;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.collection.BooleanCollection;
import oracle.pgx.runtime.collection.DoubleCollection;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeCollections;
import oracle.pgx.runtime.collection.FloatCollection;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.collection.IntCollection;
import oracle.pgx.runtime.collection.LongCollection;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexCollections;
import oracle.pgx.runtime.collection.VertexIterator;
import oracle.pgx.runtime.collection.order.BooleanDequeOrder;
import oracle.pgx.runtime.collection.order.DoubleDequeOrder;
import oracle.pgx.runtime.collection.order.EdgeDequeOrder;
import oracle.pgx.runtime.collection.order.FloatDequeOrder;
import oracle.pgx.runtime.collection.order.IntDequeOrder;
import oracle.pgx.runtime.collection.order.LongDequeOrder;
import oracle.pgx.runtime.collection.order.VertexDequeOrder;
import oracle.pgx.runtime.collection.sequence.BooleanArrayDeque;
import oracle.pgx.runtime.collection.sequence.DoubleArrayDeque;
import oracle.pgx.runtime.collection.sequence.EdgeArrayDeque;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.sequence.FloatArrayDeque;
import oracle.pgx.runtime.collection.sequence.IntArrayDeque;
import oracle.pgx.runtime.collection.sequence.LongArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.BooleanHashSet;
import oracle.pgx.runtime.collection.set.DoubleHashSet;
import oracle.pgx.runtime.collection.set.DoubleSet;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.FloatHashSet;
import oracle.pgx.runtime.collection.set.FloatSet;
import oracle.pgx.runtime.collection.set.IntHashSet;
import oracle.pgx.runtime.collection.set.IntSet;
import oracle.pgx.runtime.collection.set.LongHashSet;
import oracle.pgx.runtime.collection.set.LongSet;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.map.MapFactory;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicFloat;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.scalar.GmAtomicLong;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.sorting.PropertySemiSort;
import oracle.pgx.runtime.util.vectors.DoubleVect;
import oracle.pgx.runtime.util.vectors.DoubleVectProperty;
import oracle.pgx.runtime.util.vectors.DoubleVectors;
import oracle.pgx.runtime.util.vectors.FloatVect;
import oracle.pgx.runtime.util.vectors.FloatVectProperty;
import oracle.pgx.runtime.util.vectors.FloatVectors;
import oracle.pgx.runtime.util.vectors.IntVect;
import oracle.pgx.runtime.util.vectors.IntVectProperty;
import oracle.pgx.runtime.util.vectors.IntVectors;
import oracle.pgx.runtime.util.vectors.LongVect;
import oracle.pgx.runtime.util.vectors.LongVectProperty;
import oracle.pgx.runtime.util.vectors.LongVectors;
import oracle.pgx.runtime.util.vectors.VectHelpers;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class holds no instance state, only the static logger, so one instance can serve any number
 * of graphs. Methods that accept a null graph are only setMapEntry, removeMapEntry and
 * createMapProxy, which check for it explicitly.
 */
public class Allocator {

    /**
     * Used for per-element debug tracing in the copy and set loops and for the warnings raised by
     * top-k extraction.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Allocator.class);

    /**
     * Delegates to JavaPropertyFactory. The graph and property type decide the concrete property
     * class, and size is the number of entries to allocate.
     */
    public GmProperty<?> allocateProperty(
            DataStructureFactory dataStructureFactory, GmGraph graph, PropertyType propertyType, long size
                                         ) {
        return JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, graph, propertyType, size);
    }

    /**
     * The factory call takes size before dimension, the reverse of this method's parameter order,
     * so keep the two in step when changing either signature.
     */
    public GmProperty<?> allocateVectorProperty(
            DataStructureFactory dataStructureFactory, PropertyType propertyType, int dimension, long size
                                               ) {
        return JavaPropertyFactory.allocateVectorPropertyForSize(dataStructureFactory, propertyType, size, dimension);
    }

    /**
     * Writes one value into every index of the property. For vertex or edge property types, a
     * vertex or edge key given as val is first turned into its internal id, so the stored value is
     * the id and not the key. For other types no converter is returned and val is stored as given.
     */
    public <V> void fillProperty(GmGraph graph, GmProperty<V> prop, PropertyType type, V val) {
        // The null check runs before key conversion, so a null never reaches key2id.
        if (val == null) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("NULL_PROPERTY_VALUE"));
        }

        KeyConverter keyConv = KeyConverter.getKeyConverter(graph, type);
        if (keyConv != null) {
            val = (V) keyConv.key2id(val);
        }

        // val is reassigned above, so it is not effectively final and cannot be captured by the
        // anonymous class; this final copy is what the segments read.
        final V value = val;
        // The range [0, prop.size()) is cut into segments that may run on separate threads; each
        // segment fills only its own from..to slice, so writes never overlap.
        Parallel.foreach(new ThreadPool.ForEachLong(prop.size()) {
            @Override
            public void doSegment(long from, long to) {
                prop.fill(value, from, to);
            }
        });
    }

    /**
     * Copies every entry of source into target at the same index, in parallel. The sizes must
     * match, which is checked only by the assertion when assertions are on.
     */
    public void cloneProperty(GmProperty<?> source, GmProperty target) {
        assert source.size() == target.size();
        Parallel.foreach(new ThreadPool.ForEachLong(source.size()) {
            @Override
            public void doSegment(long from, long to) {
                // The segment start is passed both as the source start and as the target start,
                // with length to - from. For example, segment [100, 250) passes start 100 and
                // length 150, so the copy keeps indices aligned.
                source.copy(from, target, from, to - from);
            }
        });
    }

    /**
     * Reads the row count and vector dimension from the source and leaves the actual splitting to
     * VectHelpers. The caller supplies the target array of properties.
     */
    public void flattenVectorProperty(GmProperty<Vect<?>> source, GmProperty[] flattenedProperties) {
        long numRows = source.size();
        int dimension = source.getDimension();
        VectHelpers.flattenVectorProperty(numRows, dimension, source, flattenedProperties);
    }

    /**
     * Writes component k of the vector at each row i from the scalar at the same row i, in
     * parallel segments. For example, with source[5] = 7 and k = 2, component 2 of the vector at
     * row 5 becomes 7 and the other components are untouched. The update goes through
     * IntVectors.setValue on the vector object returned by target.get(i), not through a set call
     * on the property. The LoopName annotation tags this loop as "int".
     */
    private void doCopyScalarToVector(final IntegerProperty source, final IntVectProperty target, final int k) {
        Parallel.foreach(new ThreadPool.ForEachLong(source.size()) {
            @Override
            @LoopName("int")
            public void doSegment(long from, long to) {
                for (long i = from; i < to; ++i) {
                    int val = source.get(i);
                    // Runs once per element, so enabling debug logging for this class on a large
                    // property produces one line per row.
                    LOG.debug("combine dimension = {} key = {} value = {}", k, i, val);
                    IntVectors.setValue(target.get(i), k, val);
                }
            }
        });
    }

    /**
     * Long variant of the component copy. It has the same row-for-row rule and the same
     * per-element debug line as the int overload.
     */
    private void doCopyScalarToVector(final LongProperty source, final LongVectProperty target, final int k) {
        Parallel.foreach(new ThreadPool.ForEachLong(source.size()) {
            @Override
            @LoopName("long")
            public void doSegment(long from, long to) {
                for (long i = from; i < to; ++i) {
                    long val = source.get(i);
                    LOG.debug("combine dimension = {} key = {} value = {}", k, i, val);
                    LongVectors.setValue(target.get(i), k, val);
                }
            }
        });
    }

    /**
     * Float variant of the component copy. Row i of the source fills component k of row i of the
     * target.
     */
    private void doCopyScalarToVector(final FloatProperty source, final FloatVectProperty target, final int k) {
        Parallel.foreach(new ThreadPool.ForEachLong(source.size()) {
            @Override
            @LoopName("float")
            public void doSegment(long from, long to) {
                for (long i = from; i < to; ++i) {
                    float val = source.get(i);
                    LOG.debug("combine dimension = {} key = {} value = {}", k, i, val);
                    FloatVectors.setValue(target.get(i), k, val);
                }
            }
        });
    }

    /**
     * Double variant of the component copy, tagged "double" for the parallel loop.
     */
    private void doCopyScalarToVector(final DoubleProperty source, final DoubleVectProperty target, final int k) {
        Parallel.foreach(new ThreadPool.ForEachLong(source.size()) {
            @Override
            @LoopName("double")
            public void doSegment(long from, long to) {
                for (long i = from; i < to; ++i) {
                    double val = source.get(i);
                    LOG.debug("combine dimension = {} key = {} value = {}", k, i, val);
                    DoubleVectors.setValue(target.get(i), k, val);
                }
            }
        });
    }

    /**
     * Chooses the overload from the source's declared type and casts the target to the matching
     * vector property class. A target of a different element type fails with ClassCastException.
     * Source types other than the four numeric ones, for example BOOLEAN, raise
     * UnsupportedOperationException. The public order (source, k, target) differs from the private
     * helpers' (source, target, k).
     */
    public void copyScalarToVector(GmProperty<?> sourceGeneric, int k, GmProperty<?> targetGeneric) {
        switch (sourceGeneric.getType()) {
            case INTEGER:
                doCopyScalarToVector((IntegerProperty) sourceGeneric, (IntVectProperty) targetGeneric, k);
                break;
            case LONG:
                doCopyScalarToVector((LongProperty) sourceGeneric, (LongVectProperty) targetGeneric, k);
                break;
            case FLOAT:
                doCopyScalarToVector((FloatProperty) sourceGeneric, (FloatVectProperty) targetGeneric, k);
                break;
            case DOUBLE:
                doCopyScalarToVector((DoubleProperty) sourceGeneric, (DoubleVectProperty) targetGeneric, k);
                break;
            default:
                throw new UnsupportedOperationException(ErrorMessages.getMessage(
                        "INVALID_VECTOR_TYPE",
                        sourceGeneric.getType()
                ));
        }
    }

    /**
     * Writes each map entry into dest at the index derived from its key. Entity keys pass through
     * the entity's key converter to a long index. Vertex- or edge-typed values are converted to
     * internal ids, and other values are stored as given. Indices not named in the map keep their
     * previous contents.
     */
    public <V> void setProperty(GmGraph graph, GmProperty<V> dest, EntityType entityType, PropertyType type, Map<Object, V> source) {
        assert source != null;
        assert dest != null;

        // The check compares only entry counts. For example, three entries into a property of size
        // 2 are rejected before any write, while two entries with unknown keys still pass this
        // test.
        if (source.size() > dest.size()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage(
                    "SET_PROPERTY_INVALID_SOURCE_SIZE",
                    source.size(), dest.size()
            ));
        }

        // The key converter is looked up by entity type and is dereferenced below without a null
        // check. The value converter is looked up by property type and may be null for scalar
        // types.
        KeyConverter keyConv = KeyConverter.getKeyConverter(graph, entityType);
        KeyConverter valueConv = KeyConverter.getKeyConverter(graph, type);

        for (Map.Entry<Object, V> entry : source.entrySet()) {
            long keyIdx = keyConv.key2LongId(entry.getKey());
            V value = entry.getValue();
            // The null check happens inside the loop, so entries already written before a null
            // value stay written when the exception is thrown.
            if (value == null) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("NULL_PROPERTY_VALUE"));
            }

            if (valueConv != null) {
                value = (V) valueConv.key2id(value);
            }

            LOG.debug("set key = {} value = {}", keyIdx, value);
            dest.SET(keyIdx, value);
        }
    }

    /**
     * For EDGE and VERTEX the holder is the plain long or int holder pre-set to -1. This is the
     * same value that vertexKeyToId and edgeKeyToId use below to report an absent entity. All
     * other types go to the non-graph factory. The recursive call only ever goes one level deep,
     * because LONG and INTEGER are not graph types.
     */
    public Mutable<?> allocateScalar(PropertyType type) {
        if (type == PropertyType.EDGE) {
            Mutable<?> ref = allocateScalar(PropertyType.LONG);
            GmAtomicLong mutable = (GmAtomicLong) ref;
            mutable.set(-1);
            return ref;
        } else if (type == PropertyType.VERTEX) {
            Mutable<?> ref = allocateScalar(PropertyType.INTEGER);
            GmAtomicInteger mutable = (GmAtomicInteger) ref;
            mutable.set(-1);
            return ref;
        } else {
            return createMutableFromNonGraphType(type);
        }
    }

    /**
     * Maps each supported scalar type to a fresh mutable holder. The switch has no default, so any
     * type not listed falls out of it and reaches the throw, including VERTEX and EDGE if they
     * were passed here directly.
     */
    private static Mutable<?> createMutableFromNonGraphType(PropertyType type) {
        switch (type) {
            case INTEGER:
                return new GmAtomicInteger();
            case LONG:
                return new GmAtomicLong();
            case FLOAT:
                return new GmAtomicFloat();
            case DOUBLE:
                return new GmAtomicDouble();
            case BOOLEAN:
                return new GmAtomicBoolean();
            case DATE:
                return new MutableDate();
            case LOCAL_DATE:
                return new MutableLocalDate();
            case TIME:
                return new MutableLocalTime();
            case TIMESTAMP:
                return new MutableLocalTimestamp();
            case TIME_WITH_TIMEZONE:
                return new MutableTimeWithTimezone();
            case TIMESTAMP_WITH_TIMEZONE:
                return new MutableTimestampWithTimezone();
            case POINT2D:
                return new MutablePoint2D();
            case STRING:
                return new MutableString();
        }
        throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_SCALAR_TYPE", type));
    }

    /**
     * Only the four numeric element types have vector holders. The dimension is fixed when the
     * holder is created, and any other type raises UnsupportedOperationException.
     */
    public Mutable<?> allocateVectorScalar(PropertyType type, int dimension) {
        switch (type) {
            case INTEGER:
                return new IntVect(dimension);
            case LONG:
                return new LongVect(dimension);
            case FLOAT:
                return new FloatVect(dimension);
            case DOUBLE:
                return new DoubleVect(dimension);
            default:
                throw new UnsupportedOperationException(ErrorMessages.getMessage(
                        "UNSUPPORTED_SCALAR_TYPE", type
                ));
        }
    }

    /**
     * Stores a value into a holder, turning a vertex or edge key into its internal id first. For
     * example, setting a VERTEX holder to a key stores the int id that the graph assigned to that
     * key.
     */
    public <V> void setScalarValue(GmGraph graph, Mutable<V> mutable, PropertyType type, V value) {
        KeyConverter conv = KeyConverter.getKeyConverter(graph, type);
        if (conv != null) {
            value = (V) conv.key2id(value);
        }

        mutable.SET(value);
    }

    /**
     * Reverses setScalarValue. For vertex or edge types the stored id is read as a Number, widened
     * to long and mapped back to its key. Vector values are copied into a PgxVect built from the
     * vector's array, and the raw engine vector is never returned.
     */
    public <V> V getScalarValue(GmGraph graph, Mutable<V> mutable, PropertyType type) {
        V value = mutable.GET();
        KeyConverter conv = KeyConverter.getKeyConverter(graph, type);
        if (conv != null) {
            value = (V) conv.id2key(((Number) value).longValue());
        }

        return value instanceof Vect ? (V) new PgxVect(((Vect) value).toArray()) : value;
    }

    /**
     * Dispatches on the entity type. Both branches go to the vertex or edge allocators, which hand
     * back synchronized wrappers.
     */
    public GmCollection allocateCollection(CollectionType type, EntityType elementType) {
        switch (elementType) {
            case EDGE:
                return allocateEdgeCollection(type);
            case VERTEX:
                return allocateNodeCollection(type);
            default:
                throw new UnsupportedOperationException("unknown element type " + elementType);
        }
    }

    /**
     * Scalar element types are built from their set, deque and order constructors through the
     * generic helper, and these are returned without a synchronized wrapper. VERTEX and EDGE reuse
     * the entity allocators.
     */
    public GmCollection allocateCollection(CollectionType type, PropertyType contentType) {
        switch (contentType) {
            case INTEGER:
                return allocateCollection(type, IntHashSet::new, IntArrayDeque::new, IntDequeOrder::new);
            case LONG:
                return allocateCollection(type, LongHashSet::new, LongArrayDeque::new, LongDequeOrder::new);
            case FLOAT:
                return allocateCollection(type, FloatHashSet::new, FloatArrayDeque::new, FloatDequeOrder::new);
            case DOUBLE:
                return allocateCollection(type, DoubleHashSet::new, DoubleArrayDeque::new, DoubleDequeOrder::new);
            case BOOLEAN:
                return allocateCollection(type, BooleanHashSet::new, BooleanArrayDeque::new, BooleanDequeOrder::new);
            case EDGE:
                return allocateEdgeCollection(type);
            case VERTEX:
                return allocateNodeCollection(type);
            default:
                throw new IllegalEnumConstantException(contentType);
        }
    }

    /**
     * Only the supplier that matches the collection type is invoked, so the other two constructors
     * never run. An unrecognised collection type raises IllegalEnumConstantException.
     */
    private GmCollection allocateCollection(
            CollectionType type, Supplier<GmCollection> setFactory,
            Supplier<GmCollection> sequenceFactory, Supplier<GmCollection> orderFactory) {
        switch (type) {
            case SET:
                return setFactory.get();
            case SEQUENCE:
                return sequenceFactory.get();
            case ORDER:
                return orderFactory.get();
            default:
                throw new IllegalEnumConstantException(type);
        }
    }

    /**
     * Evaluates a graph filter over the graph and collects the matching elements.
     * throwIfMultiTable runs first because the prepare context is built from the single main
     * vertex and edge tables only. The cached node and edge properties and the labels give the
     * filter expression access to property values. The collection is requested in concurrent form.
     */
    public GmCollection allocateCollectionFromFilter(GmGraph graph, List<CachedProperty> cachedNodeProps, List<CachedProperty> cachedEdgeProps,
        GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, GraphFilter filter, CollectionType type, UdfManager udfManager) {
        graph.throwIfMultiTable();

        GmVertexTable mainVertexTable = graph.getMainVertexTable();
        GmEdgeTable mainEdgeTable = graph.getMainEdgeTable();
        PrepareContext context = new JavaPrepareContext(mainVertexTable, mainEdgeTable, graph.getVertexKeyMapping(), cachedNodeProps,
            cachedEdgeProps, vertexLabels, edgeLabel, graph.isDirected(), udfManager, true);
        CollectionGenerator gen = CollectionGenerator.createFromFilter(filter, context);
        boolean concurrentCollection = true;
        return gen.createCollection(graph, type, concurrentCollection);
    }

    /**
     * The filter must be a ResultSetFilter, or the first cast fails. Its result-set id selects a
     * PGQL result set from the session cache. The column name and filter type give the column's
     * position inside each solution. The elements are then read from that position across all
     * solution blocks.
     */
    public static GmCollection allocateCollectionFromResultSetFilter(GraphFilter filter, Session session, CollectionType collectionType) {
        ResultSetFilter resultSetFilter = (ResultSetFilter) filter;
        String resultSetId = resultSetFilter.getResultSetId();
        String columnName = resultSetFilter.getColumnName();
        PgqlResultSetProxyImpl resultSetProxy = session.getCache().getPgqlResultSet(resultSetId).getResultSet();
        int posInSolution = resultSetProxy.getPositionInSolution(columnName, filter.getType());
        return allocateCollectionFromResultSetFilter(collectionType, filter.getType(), resultSetProxy.getSolutions(), posInSolution);
    }

    /**
     * Only sets can be built from result-set columns, which is enforced by the assertion alone.
     * createSet receives null in place of a graph, so element extraction relies only on the
     * solutions and the column position.
     */
    private static GmCollection allocateCollectionFromResultSetFilter(
        CollectionType collectionType,
        FilterType filterType,
        Collection<SolutionBlock> partialSolutions,
        int posInSolution) {
        assert collectionType == CollectionType.SET;
        CollectionGenerator gen = CollectionGenerator.createFromResultSetFilter(partialSolutions, posInSolution, filterType);
        boolean concurrentCollection = true;
        return gen.createSet(null, concurrentCollection);
    }

    /**
     * With concurrent fixed to true, each branch returns a synchronized view wrapped around a
     * fresh, empty vertex set, sequence or order.
     */
    private GmCollection allocateNodeCollection(CollectionType type) {
        boolean concurrent = true;
        switch (type) {
            case SET:
                VertexHashSet set = new VertexHashSet();
                return concurrent ? VertexCollections.synchronizedSet(set) : set;
            case SEQUENCE:
                VertexArrayDeque sequence = new VertexArrayDeque();
                return concurrent ? VertexCollections.synchronizedSequence(sequence) : sequence;
            case ORDER:
                VertexDequeOrder order = new VertexDequeOrder();
                return concurrent ? VertexCollections.synchronizedOrder(order) : order;
            default:
                throw new IllegalArgumentException("unknown node collection type: " + type);
        }
    }

    /**
     * Edge counterpart of allocateNodeCollection. It also returns synchronized views around fresh,
     * empty edge collections.
     */
    private GmCollection allocateEdgeCollection(CollectionType type) {
        boolean concurrent = true;
        switch (type) {
            case SET:
                EdgeHashSet set = new EdgeHashSet();
                return concurrent ? EdgeCollections.synchronizedSet(set) : set;
            case SEQUENCE:
                EdgeArrayDeque sequence = new EdgeArrayDeque();
                return concurrent ? EdgeCollections.synchronizedSequence(sequence) : sequence;
            case ORDER:
                EdgeDequeOrder order = new EdgeDequeOrder();
                return concurrent ? EdgeCollections.synchronizedOrder(order) : order;
            default:
                throw new IllegalArgumentException("unknown edge collection type: " + type);
        }
    }

    /**
     * Cloning is left to the collection itself. The assertion only confirms that the copy has the
     * same element count.
     */
    public GmCollection cloneCollection(GmCollection source) {
        GmCollection target = source.clone();
        assert source.size() == target.size();
        return target;
    }

    /**
     * The mutable form comes from the collection's own toMutable, and its size is asserted to
     * match the original's.
     */
    public GmCollection toMutableCollection(GmCollection collection) {
        GmCollection mutableCollection = collection.toMutable();
        assert collection.size() == mutableCollection.size();
        return mutableCollection;
    }

    public boolean isCollectionMutable(GmCollection gmCollection) {
        return gmCollection.isMutable();
    }

    /**
     * Adds each source element after converting it to the collection's element representation.
     * Numeric types pass through the matching Number accessor, so narrowing truncates; for
     * example, 3.9 into an INTEGER collection adds 3. Vertex keys become int ids and edge keys
     * become long ids. A source element that is not a Number in a numeric branch fails with
     * ClassCastException when it is read.
     */
    public void addAllToCollection(GmGraph graph, GmCollection col, PropertyType contentType, Iterable<?> source) {
        switch (contentType) {
            case INTEGER: {
                IntCollection intCollection = (IntCollection) col;
                for (Number e : (Iterable<Number>) source) {
                    intCollection.add(e.intValue());
                }
                break;
            }
            case LONG: {
                LongCollection longCollection = (LongCollection) col;
                for (Number e : (Iterable<Number>) source) {
                    longCollection.add(e.longValue());
                }
                break;
            }
            case FLOAT: {
                FloatCollection floatCollection = (FloatCollection) col;
                for (Number e : (Iterable<Number>) source) {
                    floatCollection.add(e.floatValue());
                }
                break;
            }
            case DOUBLE: {
                DoubleCollection doubleCollection = (DoubleCollection) col;
                for (Number e : (Iterable<Number>) source) {
                    doubleCollection.add(e.doubleValue());
                }
                break;
            }
            case BOOLEAN: {
                BooleanCollection booleanCollection = (BooleanCollection) col;
                // Boolean elements are cast one by one, so a non-Boolean element fails at that
                // element after earlier ones have already been added.
                for (Object e : source) {
                    booleanCollection.add((Boolean) e);
                }
                break;
            }
            case EDGE: {
                KeyConverter edgeKeyConverter = graph.getEdgeKeyConverter();
                EdgeCollection edgeCollection = (EdgeCollection) col;
                for (Object key : source) {
                    edgeCollection.add(edgeKeyConverter.key2LongId(key));
                }
                break;
            }
            case VERTEX: {
                KeyConverter nodeKeyConverter = graph.getVertexKeyConverter();
                VertexCollection vertexCollection = (VertexCollection) col;
                for (Object key : source) {
                    vertexCollection.add(nodeKeyConverter.key2IntId(key));
                }
                break;
            }
            default:
                throw new IllegalEnumConstantException(contentType);
        }
    }

    /**
     * Mirror of addAllToCollection, with the same per-type conversion. A key or value that is not
     * in the collection is passed to remove like any other, with no separate check made here.
     */
    public void removeAllFromCollection(GmGraph graph, GmCollection col, PropertyType contentType, Iterable<?> source) {
        switch (contentType) {
            case INTEGER: {
                IntCollection intCollection = (IntCollection) col;
                for (Number e : (Iterable<Number>) source) {
                    intCollection.remove(e.intValue());
                }
                break;
            }
            case LONG: {
                LongCollection longCollection = (LongCollection) col;
                for (Number e : (Iterable<Number>) source) {
                    longCollection.remove(e.longValue());
                }
                break;
            }
            case FLOAT: {
                FloatCollection floatCollection = (FloatCollection) col;
                for (Number e : (Iterable<Number>) source) {
                    floatCollection.remove(e.floatValue());
                }
                break;
            }
            case DOUBLE: {
                DoubleCollection doubleCollection = (DoubleCollection) col;
                for (Number e : (Iterable<Number>) source) {
                    doubleCollection.remove(e.doubleValue());
                }
                break;
            }
            case BOOLEAN: {
                BooleanCollection booleanCollection = (BooleanCollection) col;
                for (Object e : source) {
                    booleanCollection.remove((Boolean) e);
                }
                break;
            }
            case EDGE: {
                KeyConverter edgeKeyConverter = graph.getEdgeKeyConverter();
                EdgeCollection edgeCollection = (EdgeCollection) col;
                for (Object key : source) {
                    edgeCollection.remove(edgeKeyConverter.key2LongId(key));
                }
                break;
            }
            case VERTEX: {
                KeyConverter nodeKeyConverter = graph.getVertexKeyConverter();
                VertexCollection vertexCollection = (VertexCollection) col;
                for (Object key : source) {
                    vertexCollection.remove(nodeKeyConverter.key2IntId(key));
                }
                break;
            }
            default:
                throw new IllegalEnumConstantException(contentType);
        }
    }

    public void clearCollection(GmCollection col) {
        col.clear();
    }

    /**
     * Converts the element the same way addAllToCollection does before testing membership. A
     * numeric lookup therefore truncates first; for example, 2.7 in an INTEGER collection is
     * looked up as 2.
     */
    public <E> boolean collectionContains(GmGraph graph, GmCollection col, PropertyType contentType, E element) {
        switch (contentType) {
            case INTEGER: {
                IntCollection intCollection = (IntCollection) col;
                return intCollection.contains(((Number) element).intValue());
            }
            case LONG: {
                LongCollection longCollection = (LongCollection) col;
                return longCollection.contains(((Number) element).longValue());
            }
            case FLOAT: {
                FloatCollection floatCollection = (FloatCollection) col;
                return floatCollection.contains(((Number) element).floatValue());
            }
            case DOUBLE: {
                DoubleCollection doubleCollection = (DoubleCollection) col;
                return doubleCollection.contains(((Number) element).doubleValue());
            }
            case BOOLEAN: {
                BooleanCollection booleanCollection = (BooleanCollection) col;
                // Unlike the numeric branches, the boolean branch passes the element object on
                // without conversion.
                return booleanCollection.contains(element);
            }
            case EDGE: {
                KeyConverter edgeKeyConverter = graph.getEdgeKeyConverter();
                EdgeCollection edgeCollection = (EdgeCollection) col;
                return edgeCollection.contains(edgeKeyConverter.key2LongId(element));
            }
            case VERTEX: {
                KeyConverter vertexKeyConverter = graph.getVertexKeyConverter();
                VertexCollection vertexCollection = (VertexCollection) col;
                return vertexCollection.contains(vertexKeyConverter.key2IntId(element));
            }
            default:
                throw new IllegalEnumConstantException(contentType);
        }
    }

    /**
     * The key and value types alone choose the concrete map implementation inside MapFactory.
     */
    public GmMap<?, ?> allocateDefaultMap(PropertyType keyType, PropertyType valType) {
        return MapFactory.createMap(keyType, valType);
    }

    /**
     * Moves up to k keys into col, one getMaxKey and removeMax pair at a time, so the map loses
     * every extracted entry. Both warnings are informational only: a map smaller than k, or a
     * target that is not empty, still proceeds. VERTEX keys share the int-set path and EDGE keys
     * share the long-set path, matching their internal id widths. For example, a map of 3 entries
     * with k = 5 yields 3 keys and leaves the map empty.
     */
    public void extractTopKElements(GmMap map, GmCollection col, PropertyType contentKeyType, int k) {
        if (map.size() < k) {
            LOG.warn("can't extract top " + k + " values from a map with size " + map.size() + ". Will put all values into set");
        }
        if (col.size() > 0) {
            LOG.warn("target set not empty");
        }
        switch (contentKeyType) {
            case INTEGER:
            case VERTEX:
                extractTopKIntegers(map, (IntSet) col, k);
                break;
            case LONG:
            case EDGE:
                extractTopKLongs(map, (LongSet) col, k);
                break;
            case FLOAT:
                extractTopKFloats(map, (FloatSet) col, k);
                break;
            case DOUBLE:
                extractTopKDoubles(map, (DoubleSet) col, k);
                break;
            default:
                throw new IllegalEnumConstantException(contentKeyType);
        }
        // Reports the target's final size, which includes any elements it already held before this
        // call.
        LOG.debug("extracted top " + col.size() + " elements");
    }

    /**
     * Stops after k iterations or as soon as the map becomes empty, whichever comes first. For k
     * <= 0 the loop body never runs and nothing is moved.
     */
    private void extractTopKIntegers(GmMap<Integer, ?> map, IntSet set, int k) {
        for (int i = 0; i < k; i++) {
            set.add(map.getMaxKey());
            map.removeMax();
            if (map.size() == 0) {
                break;
            }
        }
    }

    /**
     * Long and edge-key variant of the extraction loop, with the same stopping rules.
     */
    private void extractTopKLongs(GmMap<Long, ?> map, LongSet set, int k) {
        for (int i = 0; i < k; i++) {
            set.add(map.getMaxKey());
            map.removeMax();
            if (map.size() == 0) {
                break;
            }
        }
    }

    /**
     * Float-key variant of the extraction loop, with the same stopping rules.
     */
    private void extractTopKFloats(GmMap<Float, ?> map, FloatSet set, int k) {
        for (int i = 0; i < k; i++) {
            set.add(map.getMaxKey());
            map.removeMax();
            if (map.size() == 0) {
                break;
            }
        }
    }

    /**
     * Double-key variant of the extraction loop, with the same stopping rules.
     */
    private void extractTopKDoubles(GmMap<Double, ?> map, DoubleSet set, int k) {
        for (int i = 0; i < k; i++) {
            set.add(map.getMaxKey());
            map.removeMax();
            if (map.size() == 0) {
                break;
            }
        }
    }

    /**
     * Puts one entry and returns the previous value, or null when the key was absent. With a
     * graph, vertex and edge keys and values are turned into internal ids. Without a graph,
     * numbers are instead coerced to the declared numeric type, so Integer 5 for a LONG key is
     * stored as Long 5. A previous vertex or edge value is turned back into its key before it is
     * returned.
     */
    public Object setMapEntry(GmGraph graph, GmMap map, PropertyType keyType, PropertyType valType, Object key, Object value) {
        KeyConverter valConv = null;
        if (graph != null) {
            KeyConverter keyConv = KeyConverter.getKeyConverter(graph, keyType);
            valConv = KeyConverter.getKeyConverter(graph, valType);

            if (keyConv != null) {
                key = keyConv.key2id(key);
            }
            if (valConv != null) {
                value = valConv.key2id(value);
            }
        } else {
            key = convert(key, keyType);
            value = convert(value, valType);
        }

        Comparable<?> prevVal;
        // The previous value is read from put only when hasKey was true; otherwise the result of
        // put is ignored and null is returned.
        if (map.hasKey(key)) {
            prevVal = (Comparable) map.put((Comparable) key, value);
        } else {
            map.put((Comparable) key, value);
            prevVal = null;
        }

        // valConv is non-null only when a graph was given and the value type is vertex or edge, so
        // all other previous values are returned as stored.
        if (prevVal != null && valConv != null) {
            prevVal = (Comparable) valConv.id2key(((Number) prevVal).longValue());
        }

        return prevVal;
    }

    /**
     * Returns whether the key was present before removal. Only vertex and edge keys are converted,
     * and only when a graph is given. Without a graph the key is used as given, with no numeric
     * coercion as in setMapEntry.
     */
    public boolean removeMapEntry(GmGraph graph, GmMap map, PropertyType keyType, Object key) throws GmParseException {
        if (graph != null) {
            KeyConverter keyConv = KeyConverter.getKeyConverter(graph, keyType);
            if (keyConv != null) {
                key = keyConv.key2id(key);
            }
        }
        boolean contains = map.hasKey(key);
        map.remove(key);
        return contains;
    }

    /**
     * The index must be an integer property, which only the assertion checks. The sorting work is
     * left to PropertySemiSort, with its last flag set to false.
     */
    public void createSemiSortedPropertyIndex(
            DataStructureFactory dataStructureFactory,
            GmGraph graph,
            GmProperty<?> property,
            GmProperty<?> index
                                             ) {
        assert index instanceof GmIntegerProperty;
        PropertySemiSort.semiSortPropertyIntoIndex(dataStructureFactory, graph, property, (GmIntegerProperty) index, false);
    }

    public IdType getNodeIdType(GmGraph graph) {
        return graph.getVertexKeyType();
    }

    /**
     * Returns the internal int id for a vertex key, as computed by the graph's vertex key
     * converter.
     */
    public int getNodeId(GmGraph graph, Object key) {
        KeyConverter vertexKeyConverter = graph.getVertexKeyConverter();
        return vertexKeyConverter.key2IntId(key);
    }

    /**
     * Picks a random internal vertex id and returns its user-facing key.
     */
    public Object getRandomNodeKey(GmGraph graph) {
        KeyConverter vertexKeyConverter = graph.getVertexKeyConverter();
        return vertexKeyConverter.id2key(graph.randomNode());
    }

    /**
     * Edge keys are returned as a primitive long, unlike vertex keys, which come back as an
     * Object.
     */
    public long getRandomEdgeKey(GmGraph graph) {
        KeyConverter edgeKeyConverter = graph.getEdgeKeyConverter();
        return edgeKeyConverter.id2LongKey(graph.randomEdge());
    }

    /**
     * Rejects an id type that differs from the graph's vertex key type before converting the key.
     * The returned Iterable is lazy: each iterator() call opens a new neighbour stream and maps
     * ids back to keys. It can therefore be iterated more than once and reflects the graph at
     * iteration time.
     */
    public Iterable<Object> getNeighbors(GmGraph graph, Object key, Direction direction, IdType vertexIdType) {
        if (vertexIdType != graph.getVertexKeyType()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage(
                    "NODE_ID_UNEXPECTED_TYPE", graph.getVertexKeyType(), vertexIdType
            ));
        }
        KeyConverter vertexKeyConverter = graph.getVertexKeyConverter();
        int vertexId = vertexKeyConverter.key2IntId(key);
        return () -> graph.getNeighborIdStream(vertexId, direction).mapToObj(graph::vertexIdToKey).iterator();
    }

    /**
     * Unlike getNeighbors, the result is a single-use iterator over long edge keys, created once
     * from the edge id stream.
     */
    public PrimitiveIterator.OfLong getEdges(GmGraph graph, Object key, Direction direction) {
        int id = graph.getVertexKeyConverter().key2IntId(key);
        return graph.getEdgeIdStream(id, direction).map(graph::edgeId2LongKey).iterator();
    }

    /**
     * Any key that the graph maps to -1 counts as absent. The id type must equal the graph's
     * vertex key type, or IllegalArgumentException is thrown.
     */
    public boolean nodeExists(GmGraph graph, IdType idType, Object key) {
        assert graph != null;
        if (idType != graph.getVertexKeyType()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage(
                    "NODE_ID_UNEXPECTED_TYPE", graph.getVertexKeyType(), idType
            ));
        }
        return graph.vertexKeyToId(key) != -1;
    }

    /**
     * Edge counterpart of nodeExists. It checks against the edge key type and uses the same -1
     * marker for an absent edge.
     */
    public boolean edgeExists(GmGraph graph, IdType idType, Object key) {
        assert graph != null;
        if (idType != graph.getEdgeKeyType()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage(
                    "EDGE_ID_UNEXPECTED_TYPE", graph.getEdgeKeyType(), idType
            ));
        }
        return graph.edgeKeyToId(key) != -1;
    }

    /**
     * Resolves the key with the vertex key converter. The shared helper decides whether the value
     * is wrapped or translated.
     */
    public Object getNodePropertyValue(GmGraph graph, GmProperty<?> prop, Object key, PropertyType propType, boolean isVector) {
        return getPropertyValue(graph, prop, key, graph.getVertexKeyConverter(), propType, isVector);
    }

    /**
     * Same as getNodePropertyValue but resolves the key with the edge key converter.
     */
    public Object getEdgePropertyValue(GmGraph graph, GmProperty<?> prop, Object key, PropertyType propType, boolean isVector) {
        return getPropertyValue(graph, prop, key, graph.getEdgeKeyConverter(), propType, isVector);
    }

    /**
     * Passing a null value type and false for the vector flag makes the helper return the stored
     * label set unchanged.
     */
    public Set<String> getVertexLabels(GmGraph graph, GmSetProperty<String> label, Object key) {
        return (Set<String>) getPropertyValue(graph, label, key, graph.getVertexKeyConverter(), null, false);
    }

    public String getEdgeLabel(GmGraph graph, GmStringProperty label, Object key) {
        return (String) getPropertyValue(graph, label, key, graph.getEdgeKeyConverter(), null, false);
    }

    /**
     * Maps an edge key to the key of one of its endpoints. For an edge u -> v, INCOMING returns u
     * (the source) and OUTGOING returns v (the destination).
     */
    public Object getVertexFromEdge(GmGraph graph, Object edgeKey, Direction direction) {
        KeyConverter vertexKeyConverter = graph.getVertexKeyConverter();
        KeyConverter edgeKeyConverter = graph.getEdgeKeyConverter();

        long edgeId = edgeKeyConverter.key2LongId(edgeKey);
        long vertexIndex = getVertexIndex(graph, edgeId, direction);
        return vertexKeyConverter.id2key(vertexIndex);
    }

    /**
     * Only INCOMING and OUTGOING are handled. Any other Direction constant raises
     * IllegalArgumentException.
     */
    private long getVertexIndex(GmGraph graph, long edgeId, Direction direction) {
        switch (direction) {
            case INCOMING:
                return graph.getEdgeSource(edgeId);
            case OUTGOING:
                return graph.getEdgeDestination(edgeId);
            default:
                throw new IllegalArgumentException("unsupported '" + direction.name() + " 'direction");
        }
    }

    /**
     * The entity key is converted to a long index before the read. Vector values are copied into a
     * PgxVect, and vertex- or edge-typed values are turned from ids back into keys. Anything else,
     * including labels, is returned as stored.
     */
    private Object getPropertyValue(GmGraph graph, GmProperty<?> prop, Object key, KeyConverter keyConv, PropertyType valueType, boolean isVector) {
        assert graph != null;
        assert prop != null;

        Object val = prop.GET(keyConv.key2LongId(key));

        if (isVector) {
            return new PgxVect(((Vect) val).toArray());
        } else if (valueType == PropertyType.EDGE || valueType == PropertyType.VERTEX) {
            KeyConverter valueConv = KeyConverter.getKeyConverter(graph, valueType);
            return valueConv.id2key(((Number) val).longValue());
        }

        return val;
    }

    /**
     * The whole property is reset to false first, so after the loop exactly the set's members are
     * true. For example, a set {2, 7} over a property of size 10 leaves indices 2 and 7 true and
     * the other eight false. The loop runs sequentially on the calling thread.
     */
    public void fillNodePropertyWithNodeSet(VertexSet nodeSet, GmBooleanProperty property) {
        property.fill(false, 0, property.size());
        VertexIterator iter = nodeSet.iterator();
        while (iter.hasNext()) {
            property.set(iter.next(), true);
        }
    }

    /**
     * prop must be a long property holding the component id of each vertex. The two arrays are
     * passed through without being copied here.
     */
    public ComponentStorage allocateComponentStorage(GmGraph graph, String graphName, GmProperty<?> prop,
            int[] beginComponents, int[] compArray) {

        return new ComponentStorage(
                beginComponents,
                compArray,
                graph.getVertexKeyConverter(),
                (GmLongProperty) prop,
                graphName
        );
    }

    /**
     * Pairs the component-id property with the vertex key converter and the session's base URI, so
     * the proxy can report components by vertex key.
     */
    public ComponentsProxyImpl createComponentsProxy(
            Session session,
            GmGraph graph,
            GmProperty<?> prop,
            String componentsNamespace,
            String propertyName,
            int[] beginComponents,
            int[] componentsArray) {

        GmLongProperty compIds = (GmLongProperty) prop;
        KeyConverter keyConv = graph.getVertexKeyConverter();

        return new ComponentsProxyImpl(session, keyConv, beginComponents, componentsArray, propertyName, compIds, componentsNamespace,
            session.getBaseUri());
    }

    /**
     * The key converter and key id type come from the entity type, and any other entity type is
     * rejected. The value converter and value id type are non-null only for vertex- or edge-valued
     * properties, so scalar values reach the proxy unconverted.
     */
    public <T> PropertyProxyImpl<T> createPropertyProxy(Session session, GmGraph graph, GmProperty<?> prop, EntityType entityType,
            PropertyType valueType, int dimension) {
        GmProperty<T> values = (GmProperty<T>) prop;
        KeyConverter keyConv = KeyConverter.getKeyConverter(graph, entityType);

        IdType keyType;
        switch (entityType) {
            case EDGE:
                keyType = graph.getEdgeKeyType();
                break;
            case VERTEX:
                keyType = graph.getVertexKeyType();
                break;
            default:
                throw new UnsupportedOperationException("unknown entity type " + entityType);
        }
        KeyConverter valueConv = KeyConverter.getKeyConverter(graph, valueType);
        IdType valueKeytype = getValueKeyType(graph, valueType);

        return new PropertyProxyImpl<>(session, values, keyConv, valueConv, keyType, valueType, valueKeytype, dimension,
            session.getBaseUri());
    }

    /**
     * Returns null for every value type other than VERTEX and EDGE. Callers treat null as meaning
     * the values are not graph keys.
     */
    static IdType getValueKeyType(GmGraph graph, PropertyType valueType) {
        IdType valueKeytype = null;
        if (valueType == PropertyType.VERTEX) {
            valueKeytype = graph.getVertexKeyType();
        } else if (valueType == PropertyType.EDGE) {
            valueKeytype = graph.getEdgeKeyType();
        }
        return valueKeytype;
    }

    /**
     * Cost is optional, and with a null cost the proxy gets no cost property. The parent and
     * parent-edge properties are cast to node and edge properties, and PathProxyImpl.compute walks
     * them from dst back towards src.
     */
    public PathProxyImpl createPathProxy(
            Session session,
            GmGraph graph,
            Object src,
            Object dst,
            GmProperty<?> cost,
            GmProperty<?> parent,
            GmProperty<?> parentEdge) {
        GmDoubleProperty costProp = null;
        if (cost != null) {
            costProp = (GmDoubleProperty) cost;
        }
        GmNodeProperty parentProp = (GmNodeProperty) parent;
        GmEdgeProperty parentEdgeProp = (GmEdgeProperty) parentEdge;
        KeyConverter vertexKeyConv = graph.getVertexKeyConverter();
        KeyConverter edgeKeyConv = graph.getEdgeKeyConverter();

        return PathProxyImpl.compute(session, src, dst, costProp, parentProp, parentEdgeProp, vertexKeyConv, edgeKeyConv);
    }

    /**
     * Builds a path from explicit vertex and edge sequences. Both collections must be sequences or
     * the casts fail, and the converters come from entity-type lookup rather than the graph
     * getters.
     */
    public PathProxyImpl createPathProxy(
            Session session,
            GmGraph graph,
            GmCollection nodeSeq,
            GmCollection edgeSeq) {

        VertexSequence nSeq = (VertexSequence) nodeSeq;
        EdgeSequence eSeq = (EdgeSequence) edgeSeq;
        KeyConverter nodeKeyConv = KeyConverter.getKeyConverter(graph, EntityType.VERTEX);
        KeyConverter edgeKeyConv = KeyConverter.getKeyConverter(graph, EntityType.EDGE);

        return PathProxyImpl.compute(session, nSeq, eSeq, nodeKeyConv, edgeKeyConv);
    }

    /**
     * Same inputs as the single-path proxy apart from the destination. The proxy keeps the parent
     * properties, so paths to any destination can be derived from the one source.
     */
    public AllPathsProxyImpl createAllPathsProxy(
            Session session,
            GmGraph graph,
            Object src,
            GmProperty<?> cost,
            GmProperty<?> parent,
            GmProperty<?> parentEdge) {
        GmDoubleProperty costProp = null;
        if (cost != null) {
            costProp = (GmDoubleProperty) cost;
        }
        GmNodeProperty parentProp = (GmNodeProperty) parent;
        GmEdgeProperty parentEdgeProp = (GmEdgeProperty) parentEdge;
        KeyConverter nodeKeyConv = graph.getVertexKeyConverter();
        KeyConverter edgeKeyConv = graph.getEdgeKeyConverter();

        return new AllPathsProxyImpl(session, src, costProp, parentProp, parentEdgeProp, nodeKeyConv, edgeKeyConv, session.getBaseUri());
    }

    /**
     * Dispatches by entity type to the vertex or edge proxy factories, which attach the graph's
     * key converter.
     */
    public AbstractCollectionProxy createCollectionProxy(
            Session session,
            GmGraph graph,
            GmCollection col,
            CollectionType type,
            EntityType elementType) {
        switch (elementType) {
            case EDGE:
                return createEdgeCollectionProxy(session, graph, col, type);
            case VERTEX:
                return createNodeCollectionProxy(session, graph, col, type);
            default:
                throw new UnsupportedOperationException("unknown element type " + elementType);
        }
    }

    /**
     * Scalar collections are wrapped without any key converter, because their elements are already
     * user values. VERTEX and EDGE share the entity proxy factories.
     */
    public AbstractCollectionProxy createCollectionProxy(
            Session session,
            GmGraph graph,
            GmCollection col,
            CollectionType type,
            PropertyType contentType) {
        switch (contentType) {
            case INTEGER:
                return new ScalarCollectionProxy<>(session, type, (IntCollection) col);
            case LONG:
                return new ScalarCollectionProxy<>(session, type, (LongCollection) col);
            case FLOAT:
                return new ScalarCollectionProxy<>(session, type, (FloatCollection) col);
            case DOUBLE:
                return new ScalarCollectionProxy<>(session, type, (DoubleCollection) col);
            case BOOLEAN:
                return new ScalarCollectionProxy<>(session, type, (BooleanCollection) col);
            case EDGE:
                return createEdgeCollectionProxy(session, graph, col, type);
            case VERTEX:
                return createNodeCollectionProxy(session, graph, col, type);
            default:
                throw new IllegalEnumConstantException(contentType);
        }
    }

    /**
     * The collection must be a VertexCollection. Its proxy translates internal int ids to keys
     * through the vertex key converter.
     */
    private NodeCollectionProxy createNodeCollectionProxy(Session session, GmGraph graph, GmCollection col, CollectionType type) {
        VertexCollection nCol = (VertexCollection) col;
        KeyConverter nodeKeyConverter = graph.getVertexKeyConverter();
        return new NodeCollectionProxy(session, type, nodeKeyConverter, nCol);
    }

    /**
     * The collection must be an EdgeCollection. Its proxy translates internal long ids to keys
     * through the edge key converter.
     */
    private EdgeCollectionProxy createEdgeCollectionProxy(Session session, GmGraph graph, GmCollection col, CollectionType type) {
        EdgeCollection eCol = (EdgeCollection) col;
        KeyConverter edgeKeyConverter = graph.getEdgeKeyConverter();
        return new EdgeCollectionProxy(session, type, edgeKeyConverter, eCol);
    }

    /**
     * With a null graph, both converters and both id types stay null, so the proxy exposes keys
     * and values as stored. With a graph, each id type is filled only for a VERTEX or EDGE side.
     */
    public <K, V> MapProxyImpl<K, V> createMapProxy(Session session, GmGraph graph, GmMap<?, ?> ref, PropertyType keyType, PropertyType valType,
            String mapName) {
        GmMap<K, V> map = (GmMap<K, V>) ref;

        KeyConverter keyConv = null;
        KeyConverter valConv = null;
        IdType keyNodeEdgeValueType = null;
        IdType valueNodeEdgeValueType = null;
        if (graph != null) {
            keyConv = KeyConverter.getKeyConverter(graph, keyType);
            valConv = KeyConverter.getKeyConverter(graph, valType);
            if (keyType == PropertyType.VERTEX) {
                keyNodeEdgeValueType = graph.getVertexKeyType();
            } else if (keyType == PropertyType.EDGE) {
                keyNodeEdgeValueType = graph.getEdgeKeyType();
            }
            if (valType == PropertyType.VERTEX) {
                valueNodeEdgeValueType = graph.getVertexKeyType();
            } else if (valType == PropertyType.EDGE) {
                valueNodeEdgeValueType = graph.getEdgeKeyType();
            }
        }

        return new MapProxyImpl<>(session, map, keyConv, valConv, keyType, keyNodeEdgeValueType, valType, valueNodeEdgeValueType, mapName);
    }

    /**
     * Builds a concurrent evaluator for the graph filter over the graph's main tables. The prepare
     * context supplies the cached properties, labels and UDFs that the filter may reference.
     */
    FilterEvaluator prepareFilter(GraphFilter graphFilter, GmGraph graph, List<CachedProperty> nodeProps, List<CachedProperty> edgeProps,
            GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, UdfManager udfManager) {
        PrepareContext context = createPrepareContext(graph, nodeProps, edgeProps, vertexLabels, edgeLabel, udfManager);
        return ConcurrentFilterEvaluator.createFromGraphFilterAndGraph(graphFilter, context, graph);
    }

    /**
     * Path-finding variant that also fixes the source and destination vertex ids, which are
     * internal int ids and not user keys.
     */
    ConcurrentFilterEvaluator prepareFilter(GraphFilter graphFilter, GmGraph graph, List<CachedProperty> nodeProps, List<CachedProperty> edgeProps,
            GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, int srcVertexId, int dstVertexId, UdfManager udfManager) {
        PrepareContext prepareContext = createPrepareContext(graph, nodeProps, edgeProps, vertexLabels, edgeLabel, udfManager);
        return ConcurrentFilterEvaluator.createForPathFinding(graphFilter, srcVertexId, dstVertexId, prepareContext, graph);
    }

    /**
     * Fails through throwIfMultiTable before reading the main tables, so only single-table graphs
     * get a context. The final true matches the flag passed in allocateCollectionFromFilter.
     */
    private PrepareContext createPrepareContext(GmGraph graph, List<CachedProperty> nodeProps, List<CachedProperty> edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, UdfManager udfManager) {
        VertexKeyMapping vertexKeyMapping = graph.getVertexKeyMapping();
        graph.throwIfMultiTable();
        GmVertexTable mainVertexTable = graph.getMainVertexTable();
        GmEdgeTable mainEdgeTable = graph.getMainEdgeTable();
        return new JavaPrepareContext(mainVertexTable, mainEdgeTable, vertexKeyMapping, nodeProps, edgeProps, vertexLabels, edgeLabel, graph.isDirected(), udfManager, true);
    }

    /**
     * Coerces only Number inputs and returns anything else unchanged. For example, Long 7 with
     * DOUBLE becomes 7.0, Double 2.9 with INTEGER becomes 2, and a number with a non-numeric
     * destination type is returned as is.
     */
    private Object convert(Object sourceObject, PropertyType destType) {
        if (sourceObject instanceof Number) {
            Number number = (Number) sourceObject;
            switch (destType) {
                case INTEGER:
                    return number.intValue();
                case LONG:
                    return number.longValue();
                case FLOAT:
                    return number.floatValue();
                case DOUBLE:
                    return number.doubleValue();
                default:
                    return number;
            }
        }

        return sourceObject;
    }

    /**
     * Checks that the raw graph already carries a graph with properties before asking it to
     * empower itself. The graph fetched here is used only for that check.
     */
    public void empowerRawGraph(RawGraph rawGraph) {
        GmGraphWithProperties graph = rawGraph.getGraphWithProperties();
        ErrorMessages.requireNonNull(graph, "graph");
        rawGraph.empower();
    }
}
