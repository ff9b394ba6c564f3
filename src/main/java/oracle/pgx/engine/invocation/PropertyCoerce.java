/*
 * Coerces a node or edge property argument whose type differs from the one an invocation expects,
 * by staging a temporary property of the expected type. The constructor pins the named property in
 * every table that holds it and records those tables. onBeforeInvocation then either reports a
 * type error or adds the temporary property in the same tables and points the argument at it. For
 * input arguments, values are cast from the original into the temporary property before the call;
 * for output arguments, onAfterInvocation casts them back after it. Subclasses supply the per-type
 * casts through the four hooks, and cleanup destroys the temporary property.
 */
package oracle.pgx.engine.invocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import oracle.pgx.api.internal.Argument;
import oracle.pgx.common.ParallelExecutionException;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedEntityTable;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PropertyCoerce {

    protected static final Logger LOG = LoggerFactory.getLogger(PropertyCoerce.class);

    private final Session session;
    private final InstanceManager instanceManager;
    private final PgxConfig pgxConfig;
    private final String graphName;
    private final EntityType entityType;

    private final int argIdx;
    private final Argument arg;
    private final boolean isOutArg;

    protected final PropertyType given;
    protected final PropertyType expected;
    /**
     * Holds the original property per table, only for tables where the pin returned a property;
     * every per-table loop and cleanup walk these keys.
     */
    protected final Map<CachedEntityTable<?>, GmProperty<?>> originalPropertyByTable;
    private final String origPropName;
    /**
     * Stays null until onTypeConversion adds the temporary property; cleanup does nothing while it
     * is null.
     */
    private String tmpPropName = null;

    public PropertyCoerce(Session session, InstanceManager instanceManager, PgxConfig pgxConfig, String graphName,
            int argIdx, boolean isOutArg, Argument[] args, PropertyType given, PropertyType expected) {

        this.session = session;
        this.instanceManager = instanceManager;
        this.pgxConfig = pgxConfig;
        this.graphName = graphName;
        this.argIdx = argIdx;
        this.isOutArg = isOutArg;
        // The argument object itself is kept so that its value can later be overwritten with the
        // temporary property name.
        this.arg = args[argIdx];
        this.origPropName = arg.getName();
        assert (arg.getType() == ArgumentType.NODE_PROPERTY || arg.getType() == ArgumentType.EDGE_PROPERTY);

        this.given = given;
        this.expected = expected;
        assert (given != expected);

        // unroll argument
        if (arg.getType() == ArgumentType.NODE_PROPERTY) {
            entityType = EntityType.VERTEX;
        } else {
            entityType = EntityType.EDGE;
        }

        // resolving all property tables
        originalPropertyByTable = new HashMap<>();
        final Map<CachedEntityTable, CachedProperty> propByTable =
                instanceManager.pinPropertyInAllTablesByTable(session, graphName, origPropName, entityType, false);
        // Tables whose pin yields null are left out, so the temporary property is created, filled
        // and destroyed only in tables that carry the original.
        propByTable.forEach((table, cachedProp) -> {
            if (cachedProp != null) {
                originalPropertyByTable.put(table, cachedProp.get());
            }
        });

        // vector properties cannot be coerced
        originalPropertyByTable.values().forEach(prop -> {
            final int dimension = prop.getDimension();
            // A dimension above 0 marks a vector property; a single such table rejects the whole
            // argument, after the pins above have already been taken.
            if (dimension > 0) {
                throw new UnsupportedOperationException(ErrorMessages.getMessage("VECTOR_COERCION_NOT_SUPPORTED"));
            }
        });
    }

    /**
     * Must run before the invocation and before onAfterInvocation, since this is where the
     * temporary property is created and the argument renamed. In strict mode the type error is
     * reported before the in/out checks run.
     */
    public final void onBeforeInvocation() {

        // check for type error
        if (pgxConfig.isStrictMode()) {
            onTypeError();
        }

        // check for soft type error
        if (isOutArg) {
            onBeforeInvocationOutArg();
        } else {
            onBeforeInvocationInArg();
        }
    }

    private void onBeforeInvocationOutArg() {

        // An out argument only gets the empty temporary property here; its values are copied into
        // the original after the call.
        if (canTryCoerceOutArg(given)) {
            onTypeConversion();
        } else {
            onTypeError();
        }
    }

    private void onBeforeInvocationInArg() {

        if (canTryCoerceInArg(given)) {
            // The temporary property must exist before tryCoerceInArg, which fills it from the
            // original.
            onTypeConversion();
            tryCoerceInArg(given);
        } else {
            onTypeError();
        }
    }

    public final void onAfterInvocation() {
        if (isOutArg) {
            // For input arguments nothing is copied back, so anything the invocation writes to the
            // temporary property never reaches the original.
            tryCoerceOutArg(given);
        }
    }

    /**
     * Destroys the temporary property in each recorded table. coerce also calls this when a
     * parallel cast fails, before rethrowing.
     */
    public final void cleanup() {

        if (tmpPropName != null) {
            originalPropertyByTable.keySet().forEach(table -> {
                instanceManager.destroyProperty(session, graphName, table.getName(), tmpPropName, entityType, false);
            });
        }
    }

    private void onTypeError() {
        ArgumentChecker.raiseTypeError(argIdx, expected, given);
    }

    private void onTypeConversion() {
        assert !pgxConfig.isStrictMode();

        final StringBuilder sb = new StringBuilder();
        // The position is reported 1-based, e.g. argIdx 0 gives "argument no. 1".
        sb.append("Expected ")
                .append(expected)
                .append(" as argument no. ")
                .append(argIdx + 1)
                .append(". But ")
                .append(given)
                .append(" was given. Will try to coerce");
        LOG.warn(sb.toString());

        // add tmp property with the expected type on the same tables as orig
        // property
        final Collection<CachedEntityTable<?>> mappedTables = originalPropertyByTable.keySet();
        // Creates the temporary property with the expected type on exactly the original's tables,
        // with dimension 0 and no default values, and keeps the generated name.
        tmpPropName = instanceManager.addPropertyInTables(session, graphName, mappedTables, entityType, expected, 0,
                null /* no default values */, true);
        LOG.debug("overwrite arg name = " + tmpPropName + " (previous name = " + origPropName + ")");
        // From here on the invocation sees the temporary property in place of the original.
        arg.setValue(tmpPropName);
    }

    private GmProperty<?> getTmpProperty(String tableName) {
        assert (tmpPropName != null);
        // Pins the temporary property in the named table again on each call.
        return instanceManager.pinProperty(session, graphName, tableName, tmpPropName, entityType).get();
    }

    protected <S extends GmProperty<?>, T extends GmProperty<?>> void coerceIn(final Caster<S, T> caster) {
        LOG.debug("coerce in: " + given + " into " + expected);
        // Casts from each table's original property into that table's temporary property.
        originalPropertyByTable
                .forEach((table, cachedOriginalProp) -> coerceIn(caster, table.getName(), cachedOriginalProp));
        LOG.debug("coerce in done");
    }

    protected <S extends GmProperty<?>, T extends GmProperty<?>> void coerceIn(final Caster<S, T> caster,
            String tableName, GmProperty<?> orig) {
        coerce(orig, getTmpProperty(tableName), caster);
    }

    protected <S extends GmProperty<?>, T extends GmProperty<?>> void coerceOut(final Caster<S, T> caster) {
        LOG.debug("coerce out: " + expected + " into " + given);
        originalPropertyByTable
                .forEach((table, cachedOriginalProp) -> coerceOut(caster, table.getName(), cachedOriginalProp));
        LOG.debug("coerce out done");
    }

    protected <S extends GmProperty<?>, T extends GmProperty<?>> void coerceOut(final Caster<S, T> caster,
            String tableName, GmProperty<?> orig) {
        // Reverse direction: the temporary property is the source and the original is the target.
        coerce(getTmpProperty(tableName), orig, caster);
    }

    @SuppressWarnings("unchecked")
    private <S extends GmProperty<?>, T extends GmProperty<?>> void coerce(GmProperty<?> src, GmProperty<?> tgt,
            final Caster<S, T> caster) {
        // These casts are unchecked, so a caster whose types do not match the actual property
        // classes fails only once cast runs, not here.
        final S source = (S) src;
        try {
            final T target = (T) tgt;
            // Indexes 0 to source.size()-1 are split into segments that run in parallel; each
            // index is cast on its own, so a cast should touch only its own index.
            Parallel.foreach(new ThreadPool.ForEachLong(source.size()) {

                @Override
                public void doSegment(long from, long to) {
                    for (long i = from; i < to; i += 1) {
                        caster.cast(i, source, target);
                    }
                }
            });
        } catch (ParallelExecutionException e) {
            // On failure the temporary property is removed from all tables before the exception
            // propagates.
            cleanup();
            throw e;
        }
    }

    /**
     * The defaults reject every given type, so a subclass that overrides neither check sends every
     * argument to onTypeError.
     */
    protected boolean canTryCoerceInArg(PropertyType given) {
        return false;
    }

    protected void tryCoerceInArg(PropertyType given) {

    }

    protected boolean canTryCoerceOutArg(PropertyType given) {
        return false;
    }

    protected void tryCoerceOutArg(PropertyType given) {
    }

}
