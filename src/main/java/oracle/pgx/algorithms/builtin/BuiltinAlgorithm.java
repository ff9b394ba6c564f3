/*
 * Shared base of the built-in analysis definitions: each subclass passes its id, the class that
 * runs it and metadata built with the static helpers, and the getters hand these back unchanged.
 * Each helper builds one argument, and the helpers for arguments bound to the graph refer to it by
 * the name G.
 */
package oracle.pgx.algorithms.builtin;

import java.util.Arrays;

import oracle.pgx.algorithms.Algorithm;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.metadata.GraphMetaType;
import oracle.pgx.runtime.metadata.MetaArgument;
import oracle.pgx.runtime.metadata.PropertyMetaType;
import oracle.pgx.runtime.metadata.ScalarMetaType;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;

/**
 * Base of the built-in algorithm definitions, with helpers to write their metadata. Every built-in
 * takes one graph, named {@value #G}, as first argument.
 */
abstract class BuiltinAlgorithm implements Algorithm {

    /**
     * The graph argument's name. bound and property tie their types to the graph through this same
     * string, so graph() and those helpers stay in step.
     */
    static final String G = "G";

    private final String id;
    private final Class<?> appClass;
    private final SmAlgorithmMetaData metaData;

    BuiltinAlgorithm(String id, Class<?> appClass, SmAlgorithmMetaData metaData) {
        this.id = id;
        this.appClass = appClass;
        this.metaData = metaData;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Class<?> getAppClass() {
        return appClass;
    }

    @Override
    public SmAlgorithmMetaData getMetaData() {
        return metaData;
    }

    static SmAlgorithmMetaData metaData(String procedure, ReturnType returnType, MetaArgument... arguments) {
        // The arguments are kept in the order they are passed.
        return new SmAlgorithmMetaData(procedure, returnType, Arrays.asList(arguments));
    }

    static MetaArgument graph() {
        // The graph itself, as an input scalar of the runtime graph type, under the name the other
        // helpers refer to.
        return new MetaArgument(G, new ScalarMetaType(GmGraphWithProperties.class), ArgumentKind.INPUT);
    }

    /** A primitive value read by the algorithm. */
    static MetaArgument in(String name, Class<?> type) {
        return new MetaArgument(name, new ScalarMetaType(type), ArgumentKind.INPUT);
    }

    /** A vertex id, a filter or another value bound to the graph. */
    static MetaArgument bound(String name, Class<?> type, ArgumentType argumentType) {
        return new MetaArgument(name, new GraphMetaType(type, argumentType, G), ArgumentKind.INPUT);
    }

    static MetaArgument property(String name, Class<?> propertyClass, EntityType entityType, ArgumentKind kind) {
        // Unlike the other helpers, the caller chooses the kind: OUTPUT for properties the
        // analysis writes and INPUT for those it reads.
        return new MetaArgument(name, new PropertyMetaType(propertyClass, entityType, G), kind);
    }
}
