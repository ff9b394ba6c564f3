/*
 * Checks the actual arguments of an algorithm or UDF call against the types its metadata declares,
 * and throws on the first mismatch. checkTypes walks the arguments in order and validates scalars,
 * collections, graphs, maps and outputs. For each property argument it looks up the global type on
 * the graph bound to that argument and queues a PropertyCoerce when the types differ. It returns a
 * mapping from metadata graph names to given graph names, which outArgsCheck then uses to find the
 * graph of each output property and reject read-only or published ones. udfTypeCheck compares
 * return and argument classes, treating primitives and their wrappers as equal.
 */
package oracle.pgx.engine.invocation;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.primitives.Primitives;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import oracle.pgx.api.internal.Argument;
import oracle.pgx.common.MutableDate;
import oracle.pgx.common.MutableString;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.Type;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedCollection;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.order.EdgeOrder;
import oracle.pgx.runtime.collection.order.VertexOrder;
import oracle.pgx.runtime.collection.sequence.EdgeSequence;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.EdgeSet;
import oracle.pgx.runtime.collection.set.VertexSet;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.metadata.ExternalMethodInformation;
import oracle.pgx.runtime.metadata.MetaArgument;
import oracle.pgx.runtime.metadata.MetaType;
import oracle.pgx.runtime.metadata.PropertyMetaType;
import oracle.pgx.runtime.metadata.ScalarMetaType;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicFloat;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.scalar.GmAtomicLong;
import oracle.pgx.runtime.udf.Udf;
import oracle.pgx.runtime.udf.exception.UdfArgumentTypeMismatchException;
import oracle.pgx.runtime.udf.exception.UdfReturnTypeMismatchException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type check arguments.
 *
 */
class ArgumentChecker {

    private static final Logger LOG = LoggerFactory.getLogger(ArgumentChecker.class);

    private final PgxConfig pgxConfig;
    private final InstanceManager instanceManager;
    /**
     * Declared arguments in call order; given argument i is always checked against entry i of this
     * list.
     */
    private final SmAlgorithmMetaData algorithmMetaData;

    ArgumentChecker(PgxConfig pgxConfig, InstanceManager instanceManager,
            SmAlgorithmMetaData algorithmMetaData) {
        this.pgxConfig = pgxConfig;
        this.instanceManager = instanceManager;
        this.algorithmMetaData = algorithmMetaData;
    }

    /**
     * Maps the name of each graph argument in the algorithm metadata to the name of the graph
     * actually given for it.
     *
     * @param session the session
     * @param args the actual arguments of the algorithm
     * @param coercions list in which coercions for global properties are stored
     * @return mapping graph argument name -> actual graph argument name
     */
    BiMap<String, String> checkTypes(
            Session session,
            Argument[] args,
            List<PropertyCoerce> coercions) {

        // A BiMap keeps metadata graph names and given graph names one-to-one; putting a second
        // metadata graph name for a given graph name that is already bound makes HashBiMap throw
        // IllegalArgumentException.
        BiMap<String, String> graphNameMapping = HashBiMap.create();

        Class<?>[] metaDataArgumentTypes = getMetaDataArgumentTypes();

        // A count mismatch is rejected before any per-argument check, so the loop below can index
        // both arrays with the same i.
        if (metaDataArgumentTypes.length != args.length) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("ARGUMENT_LENGTH_MISMATCH",
                    metaDataArgumentTypes.length, args.length));
        }

        // Order matters: a graph argument enters graphNameMapping only when the loop reaches it,
        // so a property argument bound to that graph resolves only if the graph argument comes
        // earlier in the list; otherwise NotFoundException is thrown.
        for (int i = 0; i < args.length; i++) {

            ArgumentType givenArgumentType = args[i].getType();
            Class<?> expectedJavaType = metaDataArgumentTypes[i];

            // Check if the scalar types of the given arguments fit the expected ones
            checkInArgumentTypes(expectedJavaType, i, givenArgumentType);

            // Check if provided collections match the collection subclass specified in the
            // algorithm.
            if (VertexCollection.class.isAssignableFrom(expectedJavaType)) {
                // The collection checks run only when the expected class is a vertex or edge
                // collection; graph, property and scalar classes skip both of them.
                checkVertexCollection(session, expectedJavaType, i, givenArgumentType, args[i]);
            }
            if (EdgeCollection.class.isAssignableFrom(expectedJavaType)) {
                checkEdgeCollection(session, expectedJavaType, i, givenArgumentType, args[i]);
            }

            // Check if there is a valid global VertexProperty/EdgeProperty which can be ingested
            // into the expected NodeProperty/EdgeProperty
            if (GmProperty.class.isAssignableFrom(expectedJavaType)) {
                // The binding names the metadata graph argument that this property belongs to;
                // graphNameMapping translates that name into the graph that was actually passed.
                MetaArgument argument = algorithmMetaData.getArguments().get(i);
                String reqGraphBinding = ((PropertyMetaType) argument.getMetaType()).getBinding();
                String invokeeGraph = graphNameMapping.get(reqGraphBinding);
                if (invokeeGraph == null) {
                    throw new NotFoundException(ErrorMessages.getMessage("NO_GRAPH_IN_ARGUMENTS"));
                }
                // Needed coercions are only added to the caller's list here; nothing is converted
                // while checking.
                checkGlobalGmProperty(session, invokeeGraph, coercions, expectedJavaType, givenArgumentType, args, i);
            }

            // When a graph is expected a graph argument must be given
            if (GmGraphWithProperties.class.isAssignableFrom(expectedJavaType)) {
                if (givenArgumentType != ArgumentType.GRAPH) {
                    raiseTypeError(i, ArgumentType.GRAPH, givenArgumentType);
                }

                MetaArgument expectedArgument = this.algorithmMetaData.getArguments().get(i);
                // Graph arguments are expected to carry scalar metadata; this assertion is
                // evaluated only when Java assertions are enabled.
                assert expectedArgument.getMetaType() instanceof ScalarMetaType;
                // Records metadata graph name -> given graph name; for example, an algorithm graph
                // argument "G" given a graph named "myGraph" maps G to myGraph.
                graphNameMapping.put(expectedArgument.getName(), args[i].getName());
            }

            // Check map arguments
            if (GmMap.class.isAssignableFrom(expectedJavaType) && givenArgumentType != ArgumentType.MAP) {
                raiseTypeError(i, ArgumentType.MAP, givenArgumentType);
            }

            // Check if the output types of the given arguments fit the expected ones
            checkOutArgumentTypes(expectedJavaType, i, givenArgumentType);
        }

        // An empty mapping is an error only when there are arguments, so an algorithm with zero
        // arguments passes and gets an empty mapping.
        if (graphNameMapping.isEmpty() && args.length != 0) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("NO_GRAPH_IN_ARGUMENTS"));
        }

        return graphNameMapping;
    }

    /**
     * Element i is the Java class that declared argument i is generated as, and every type check
     * below compares against these classes, such as long for LONG_IN or GmAtomicLong for LONG_OUT.
     */
    private Class<?>[] getMetaDataArgumentTypes() {
        return algorithmMetaData.getArguments().stream().map(arg -> arg.getMetaType().getGeneratedType()).toArray(Class[]::new);
    }


    // Looks up the type of the given global vertex/edge property and registers a coercion
    // if it differs from the property type the algorithm expects.
    private void checkGlobalGmProperty(Session session, String graph, List<PropertyCoerce> coercions, Class expectedJavaType,
            ArgumentType givenArgumentType, Argument[] args, int i) {
        Optional<PropertyType> globalGivenType = Optional.empty();

        // Only vertex and edge property arguments can supply a property parameter; any other kind
        // raises a type error that names "property" as the expected type.
        if (givenArgumentType == ArgumentType.NODE_PROPERTY) {
            globalGivenType = this.instanceManager.getGlobalVertexPropertyType(session, graph, args[i].getName());
        } else if (givenArgumentType == ArgumentType.EDGE_PROPERTY) {
            globalGivenType = this.instanceManager.getGlobalEdgePropertyType(session, graph, args[i].getName());
        } else {
            raiseTypeError(i, "property", givenArgumentType.name().toLowerCase());
        }

        // An empty result means the bound graph has no global property of that name, which is
        // reported with the 1-based argument position.
        PropertyType givenType = globalGivenType.orElseThrow(() -> getGlobalPropertyTypeException(i));

        boolean isOutArg = isOutArg(i);
        // Expected classes are compared by identity, so at most one branch matches. When the given
        // type already equals the expected one, no coercion is added, and an expected class
        // outside these eight adds nothing either. Example: a DOUBLE global property passed where
        // GmFloatProperty is expected adds a FloatCoerce with given type DOUBLE.
        if (expectedJavaType == GmNodeProperty.class && givenType != PropertyType.VERTEX) {
            coercions.add(new NodeCoerce(session, this.instanceManager, pgxConfig, graph, i, isOutArg, args, givenType));
        } else if (expectedJavaType == GmEdgeProperty.class && givenType != PropertyType.EDGE) {
            coercions.add(new EdgeCoerce(session, this.instanceManager, pgxConfig, graph, i, isOutArg, args, givenType));
        } else if (expectedJavaType == GmIntegerProperty.class && givenType != PropertyType.INTEGER) {
            coercions.add(new IntegerCoerce(session, this.instanceManager, pgxConfig, graph, i, isOutArg, args, givenType));
        } else if (expectedJavaType == GmLongProperty.class && givenType != PropertyType.LONG) {
            coercions.add(new LongCoerce(session, this.instanceManager, pgxConfig, graph, i, isOutArg, args, givenType));
        } else if (expectedJavaType == GmFloatProperty.class && givenType != PropertyType.FLOAT) {
            coercions.add(new FloatCoerce(session, this.instanceManager, pgxConfig, graph, i, isOutArg, args, givenType));
        } else if (expectedJavaType == GmDoubleProperty.class && givenType != PropertyType.DOUBLE) {
            coercions.add(new DoubleCoerce(session, this.instanceManager, pgxConfig, graph, i, isOutArg, args, givenType));
        } else if (expectedJavaType == GmBooleanProperty.class && givenType != PropertyType.BOOLEAN) {
            coercions.add(new BooleanCoerce(session, this.instanceManager, pgxConfig, graph, i, isOutArg, args, givenType));
        } else if (expectedJavaType == GmStringProperty.class && givenType != PropertyType.STRING) {
            coercions.add(new StringCoerce(session, this.instanceManager, pgxConfig, graph, i, isOutArg, args, givenType));
        }
    }

    /**
     * Builds rather than throws the exception, so orElseThrow can create it only when it is
     * needed; i + 1 makes the position in the message 1-based.
     */
    private static IllegalArgumentException getGlobalPropertyTypeException(int i) {
        return new IllegalArgumentException(ErrorMessages.getMessage("INVOKEABLE_GLOBAL_PROPERTY_TYPE_ERROR", i + 1));
    }

    /**
     * Each check fires only for its own primitive or String class, so for any other expected class
     * this method does nothing. Node and edge id inputs are also accepted for int, long and String
     * parameters; for example, NODE_ID_IN passes where long is expected, but DOUBLE_IN raises an
     * error listing long_in, node_id_in or edge_id_in.
     */
    private void checkInArgumentTypes(Class expectedJavaType, int i, ArgumentType givenArgumentType) {
        if (expectedJavaType == boolean.class && givenArgumentType != ArgumentType.BOOL_IN) {
            raiseTypeError(i, ArgumentType.BOOL_IN, givenArgumentType);
        }
        if (expectedJavaType == double.class && givenArgumentType != ArgumentType.DOUBLE_IN) {
            raiseTypeError(i, ArgumentType.DOUBLE_IN, givenArgumentType);
        }
        if (expectedJavaType == float.class && givenArgumentType != ArgumentType.FLOAT_IN) {
            raiseTypeError(i, ArgumentType.FLOAT_IN, givenArgumentType);
        }
        if (expectedJavaType == int.class
                && givenArgumentType != ArgumentType.INT_IN
                && givenArgumentType != ArgumentType.EDGE_ID_IN
                && givenArgumentType != ArgumentType.NODE_ID_IN) {
            String expectedType =
                    ArgumentType.INT_IN.name().toLowerCase()
                            + ", "
                            + ArgumentType.NODE_ID_IN.name().toLowerCase()
                            + " or "
                            + ArgumentType.EDGE_ID_IN.name().toLowerCase();
            String actualType = givenArgumentType.name().toLowerCase();
            raiseTypeError(i, expectedType, actualType);
        }
        if (expectedJavaType == long.class
                && givenArgumentType != ArgumentType.LONG_IN
                && givenArgumentType != ArgumentType.EDGE_ID_IN
                && givenArgumentType != ArgumentType.NODE_ID_IN) {
            String expectedType =
                    ArgumentType.LONG_IN.name().toLowerCase()
                            + ", "
                            + ArgumentType.NODE_ID_IN.name().toLowerCase()
                            + " or "
                            + ArgumentType.EDGE_ID_IN.name().toLowerCase();
            String actualType = givenArgumentType.name().toLowerCase();
            raiseTypeError(i, expectedType, actualType);
        }
        if (expectedJavaType == String.class
                && givenArgumentType != ArgumentType.STRING_IN
                && givenArgumentType != ArgumentType.EDGE_ID_IN
                && givenArgumentType != ArgumentType.NODE_ID_IN) {
            raiseTypeError(i, ArgumentType.STRING_IN, givenArgumentType);
        }
    }

    private void checkEdgeCollection(Session session, Class expectedJavaType, int i, ArgumentType givenArgumentType,
            Argument arg) {
        // The checks run in order and the first failure throws, so a vertex collection given for
        // an edge parameter is reported as an element type error before its collection kind is
        // looked at.
        if (givenArgumentType != ArgumentType.COLLECTION) {
            raiseTypeError(i, ArgumentType.COLLECTION, givenArgumentType);
        }
        CachedCollection col = this.instanceManager.getCollection(session, arg.getName());
        if (col.getElementType() != EntityType.EDGE) {
            raiseTypeError(i, EntityType.EDGE, col.getElementType());
        }
        // An expected class that is assignable to none of the three kinds accepts any sequence,
        // set or order.
        CollectionType givenType = col.getType();
        if (EdgeSequence.class.isAssignableFrom(expectedJavaType) && (givenType != CollectionType.SEQUENCE)) {
            raiseTypeError(i, CollectionType.SEQUENCE, givenType);
        }
        if (EdgeSet.class.isAssignableFrom(expectedJavaType) && (givenType != CollectionType.SET)) {
            raiseTypeError(i, CollectionType.SET, givenType);
        }
        if (EdgeOrder.class.isAssignableFrom(expectedJavaType) && (givenType != CollectionType.ORDER)) {
            raiseTypeError(i, CollectionType.ORDER, givenType);
        }
    }

    /**
     * Same steps as checkEdgeCollection, with VERTEX as the required element type and the vertex
     * sequence, set and order classes.
     */
    private void checkVertexCollection(Session session, Class expectedJavaType, int i, ArgumentType givenArgumentType,
            Argument arg) {
        if (givenArgumentType != ArgumentType.COLLECTION) {
            raiseTypeError(i, ArgumentType.COLLECTION, givenArgumentType);
        }
        CachedCollection col = this.instanceManager.getCollection(session, arg.getName());
        if (col.getElementType() != EntityType.VERTEX) {
            raiseTypeError(i, EntityType.VERTEX, col.getElementType());
        }
        CollectionType givenType = col.getType();
        if (VertexSequence.class.isAssignableFrom(expectedJavaType) && (givenType != CollectionType.SEQUENCE)) {
            raiseTypeError(i, CollectionType.SEQUENCE, givenType);
        }
        if (VertexSet.class.isAssignableFrom(expectedJavaType) && (givenType != CollectionType.SET)) {
            raiseTypeError(i, CollectionType.SET, givenType);
        }
        if (VertexOrder.class.isAssignableFrom(expectedJavaType) && (givenType != CollectionType.ORDER)) {
            raiseTypeError(i, CollectionType.ORDER, givenType);
        }
    }

    /**
     * Output parameters are atomic or mutable holder classes. The int, long and string holders
     * also accept node and edge id outputs, so a NODE_ID_OUT argument passes where GmAtomicLong is
     * expected.
     */
    private void checkOutArgumentTypes(Class expectedJavaType, int i, ArgumentType givenArgumentType) {
        if (expectedJavaType == GmAtomicBoolean.class && givenArgumentType != ArgumentType.BOOL_OUT) {
            raiseTypeError(i, ArgumentType.BOOL_OUT, givenArgumentType);
        }
        if (expectedJavaType == GmAtomicInteger.class
                && givenArgumentType != ArgumentType.INT_OUT
                && givenArgumentType != ArgumentType.EDGE_ID_OUT
                && givenArgumentType != ArgumentType.NODE_ID_OUT) {
            raiseTypeError(i, ArgumentType.INT_OUT, givenArgumentType);
        }
        if (expectedJavaType == GmAtomicFloat.class && givenArgumentType != ArgumentType.FLOAT_OUT) {
            raiseTypeError(i, ArgumentType.FLOAT_OUT, givenArgumentType);
        }
        if (expectedJavaType == GmAtomicLong.class
                && givenArgumentType != ArgumentType.LONG_OUT
                && givenArgumentType != ArgumentType.EDGE_ID_OUT
                && givenArgumentType != ArgumentType.NODE_ID_OUT) {
            raiseTypeError(i, ArgumentType.LONG_OUT, givenArgumentType);
        }
        if (expectedJavaType == GmAtomicDouble.class && givenArgumentType != ArgumentType.DOUBLE_OUT) {
            raiseTypeError(i, ArgumentType.DOUBLE_OUT, givenArgumentType);
        }
        // allow edge and node id out to be converted to string out
        if (expectedJavaType == MutableString.class
                && givenArgumentType != ArgumentType.STRING_OUT
                && givenArgumentType != ArgumentType.EDGE_ID_OUT
                && givenArgumentType != ArgumentType.NODE_ID_OUT) {
            raiseTypeError(i, ArgumentType.STRING_OUT, givenArgumentType);
        }
        if (expectedJavaType == MutableDate.class && givenArgumentType != ArgumentType.DATE_OUT) {
            raiseTypeError(i, ArgumentType.DATE_OUT, givenArgumentType);
        }
    }

    /**
     * Must run after checkTypes with the mapping it returned, because each output property is
     * resolved to its given graph through its metadata binding. Only output arguments of vertex or
     * edge property kind are checked; all other arguments are skipped.
     */
    void outArgsCheck(Session session, Argument[] args, BiMap<String, String> graphNameMapping) {
        for (int argIdx = 0; argIdx < args.length; argIdx++) {
            if (!isInArg(argIdx)) {
                // out argument
                Argument arg = args[argIdx];
                if (arg.getType() == ArgumentType.NODE_PROPERTY) {
                    outArgCheck(session, graphNameMapping, argIdx, arg, EntityType.VERTEX);
                } else if (arg.getType() == ArgumentType.EDGE_PROPERTY) {
                    outArgCheck(session, graphNameMapping, argIdx, arg, EntityType.EDGE);
                }
            }
        }
    }

    private void outArgCheck(Session session, BiMap<String, String> graphNameMapping, int argIdx, Argument arg,
            EntityType entityType) {
        String graphName = getGraphArgForPropertyArg(argIdx, graphNameMapping);
        // Null entries from the lookup are skipped; any matching property that is read-only or
        // published makes this output argument invalid and throws.
        this.instanceManager.getPropertyInAllTables(session, graphName, arg.getName(), entityType).forEach(prop -> {
            if (prop != null && (prop.isReadOnly() || prop.isPublished())) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("PERSISTENT_NODE_PROPERTY", arg.getName()));
            }
        });
    }

    /**
     * Compares the UDF's return class and argument classes with those the method information
     * expects. The counts must match, and each position must agree after wrapping primitives; for
     * example, int and Integer are compatible, but int and long are not.
     */
    void udfTypeCheck(Udf udf, ExternalMethodInformation methodInformation) {
        // check return type
        Class<?> expectedReturnType = methodInformation.getReturnType().getTypeClass();
        Class<?> actualReturnType = udf.getReturnType().getTypeClass();
        if (incompatibleTypes(expectedReturnType, actualReturnType)) {
            throw new UdfReturnTypeMismatchException(udf, expectedReturnType, actualReturnType);
        }

        // check arguments
        Class<?>[] expected = convertArgumentTypes(methodInformation.getArgumentTypes(), MetaType::getGeneratedType);
        Class<?>[] actual = convertArgumentTypes(udf.getArguments(), argument -> argument.getType().getTypeClass());

        // The guard avoids building the array strings when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Expected arguments: {}", Arrays.toString(expected));
            LOG.debug("Actual arguments: {}", Arrays.toString(actual));
        }

        // The length is checked first so the loop can index both arrays; the exception carries
        // both full arrays rather than the position that differs.
        if (expected.length != actual.length) {
            throw new UdfArgumentTypeMismatchException(udf, expected, actual);
        }
        for (int i = 0; i < expected.length; i++) {
            if (incompatibleTypes(expected[i], actual[i])) {
                throw new UdfArgumentTypeMismatchException(udf, expected, actual);
            }
        }
    }

    /**
     * Maps elements in the collection's iteration order, so both sides must list their arguments
     * in the same order for positions to line up.
     */
    private <ArgType> Class<?>[] convertArgumentTypes(Collection<ArgType> arguments, Function<ArgType, Class<?>> mapper) {
        return arguments.stream().map(mapper).toArray(Class<?>[]::new);
    }

    private boolean incompatibleTypes(Class<?> expected, Class<?> actual) {
        // Primitives.wrap leaves non-primitive classes unchanged, so reference types must be the
        // identical Class; a subclass does not match its superclass.
        return Primitives.wrap(expected) != Primitives.wrap(actual);
    }

    /**
     * Returns null when the graph bound to the property was not recorded in the mapping.
     */
    private String getGraphArgForPropertyArg(int argIdx, BiMap<String, String> graphNameMapping) {
        PropertyMetaType propertyType = (PropertyMetaType) this.algorithmMetaData.getArguments().get(argIdx).getMetaType();
        return graphNameMapping.get(propertyType.getBinding());
    }

    /**
     * Negation of isOutArg, so every argument kind other than OUTPUT counts as input.
     */
    private boolean isInArg(int argIdx) {
        return !isOutArg(argIdx);
    }

    private boolean isOutArg(int argIdx) {
        return this.algorithmMetaData.getArguments().get(argIdx).getArgumentKind() == ArgumentKind.OUTPUT;
    }

    /**
     * Every overload ends in the String version, which always throws, so code after a
     * raiseTypeError call runs only when no error was raised.
     */
    static void raiseTypeError(int i, Type expected, Type given) {
        raiseTypeError(i, expected.toString(), given.toString());
    }

    /**
     * Enum names are lowercased for the message; for example, DOUBLE_IN becomes double_in.
     */
    private void raiseTypeError(int i, ArgumentType expected, ArgumentType given) {
        raiseTypeError(i, expected.name().toLowerCase(), given.name().toLowerCase());
    }

    private static void raiseTypeError(int i, String expected, String given) {
        // i + 1 turns the zero-based index into the position given in the message, so index 0 is
        // reported as argument 1.
        throw new IllegalArgumentException(ErrorMessages.getMessage("PROCEDURE_ARGUMENT_TYPE_MISMATCH", expected, i + 1, given));
    }

}
