/*
 * Resolves the argument type in two steps: graph, collection and map classes are matched by
 * subtype first, then any other type falls back to a table of exact classes. The kind parameter
 * plays no part, so the Java type alone decides.
 */
package oracle.pgx.runtime.metadata;

import java.util.Map;

import oracle.pgx.common.MutableDate;
import oracle.pgx.common.MutableString;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.map.GmMap;
import oracle.pgx.runtime.scalar.GmAtomicBoolean;
import oracle.pgx.runtime.scalar.GmAtomicDouble;
import oracle.pgx.runtime.scalar.GmAtomicFloat;
import oracle.pgx.runtime.scalar.GmAtomicInteger;
import oracle.pgx.runtime.scalar.GmAtomicLong;

/**
 * A type not bound to a graph argument: a graph, a primitive value (read), a scalar holder
 * (written), a collection or a map. The argument type follows from the Java type.
 */
public class ScalarMetaType extends MetaType {

    /**
     * Lookup is by exact class, so a boxed type such as Integer, or a subclass of a listed holder,
     * finds no entry; Map.ofEntries builds an immutable map.
     */
    private static final Map<Class<?>, ArgumentType> ARGUMENT_TYPES = Map.ofEntries(
        Map.entry(boolean.class, ArgumentType.BOOL_IN),
        Map.entry(int.class, ArgumentType.INT_IN),
        Map.entry(long.class, ArgumentType.LONG_IN),
        Map.entry(float.class, ArgumentType.FLOAT_IN),
        Map.entry(double.class, ArgumentType.DOUBLE_IN),
        Map.entry(String.class, ArgumentType.STRING_IN),
        Map.entry(GmAtomicBoolean.class, ArgumentType.BOOL_OUT),
        Map.entry(GmAtomicInteger.class, ArgumentType.INT_OUT),
        Map.entry(GmAtomicLong.class, ArgumentType.LONG_OUT),
        Map.entry(GmAtomicFloat.class, ArgumentType.FLOAT_OUT),
        Map.entry(GmAtomicDouble.class, ArgumentType.DOUBLE_OUT),
        Map.entry(MutableString.class, ArgumentType.STRING_OUT),
        Map.entry(MutableDate.class, ArgumentType.DATE_OUT));

    public ScalarMetaType(Class<?> generatedType) {
        super(generatedType);
    }

    @Override
    public ArgumentType getArgumentType(ArgumentKind kind) {
        Class<?> type = getGeneratedType();
        // These checks use isAssignableFrom, so any subclass matches too; if a class were a
        // subtype of more than one, the first check wins.
        if (GmGraphWithProperties.class.isAssignableFrom(type)) {
            return ArgumentType.GRAPH;
        } else if (GmCollection.class.isAssignableFrom(type)) {
            return ArgumentType.COLLECTION;
        } else if (GmMap.class.isAssignableFrom(type)) {
            return ArgumentType.MAP;
        }
        ArgumentType argumentType = ARGUMENT_TYPES.get(type);
        // Types caught neither by the subtype checks nor by the table, such as Integer.class or
        // Object.class, end here.
        if (argumentType == null) {
            throw new IllegalArgumentException("no argument type for " + type.getName());
        }
        return argumentType;
    }
}
