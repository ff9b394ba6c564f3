/*
 * Stages a string property for an invocation that expects STRING but received an integer, long,
 * float, double or boolean property, writing each value's String.valueOf text into the temporary
 * property before the call. Only input arguments are coerced. The out-argument hooks are not
 * overridden, so an out argument of any type ends in a type error, as does an input argument of
 * any other type.
 */
package oracle.pgx.engine.invocation;

import oracle.pgx.api.internal.Argument;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmStringProperty;

class StringCoerce extends PropertyCoerce {

    StringCoerce(Session session, InstanceManager instanceManager, PgxConfig pgxConfig, String graphName, int argIdx,
            boolean isOutArg, Argument[] args, PropertyType given) {
        // The expected type is fixed to STRING; the base class asserts that the given type differs
        // from it.
        super(session, instanceManager, pgxConfig, graphName, argIdx, isOutArg, args, given, PropertyType.STRING);
    }

    @Override
    protected boolean canTryCoerceInArg(PropertyType given) {
        // Must list exactly the types that tryCoerceInArg handles; a type accepted here without a
        // branch below would leave the temporary property unfilled.
        return given == PropertyType.INTEGER || given == PropertyType.LONG || given == PropertyType.FLOAT
                || given == PropertyType.DOUBLE || given == PropertyType.BOOLEAN;
    }

    @Override
    protected void tryCoerceInArg(PropertyType given) {

        // Each branch matches the caster's generic types to the given type, since coerce casts the
        // properties unchecked. For example, an INTEGER 42 becomes "42", a DOUBLE 1.0 becomes
        // "1.0" and a BOOLEAN true becomes "true".
        if (given == PropertyType.INTEGER) {
            coerceIn(new Caster<GmIntegerProperty, GmStringProperty>() {

                @Override
                public void cast(long idx, GmIntegerProperty source, GmStringProperty target) {
                    target.set(idx, String.valueOf(source.get(idx)));
                }
            });

        } else if (given == PropertyType.LONG) {
            coerceIn(new Caster<GmLongProperty, GmStringProperty>() {

                @Override
                public void cast(long idx, GmLongProperty source, GmStringProperty target) {
                    target.set(idx, String.valueOf(source.get(idx)));
                }
            });

        } else if (given == PropertyType.FLOAT) {
            coerceIn(new Caster<GmFloatProperty, GmStringProperty>() {

                @Override
                public void cast(long idx, GmFloatProperty source, GmStringProperty target) {
                    target.set(idx, String.valueOf(source.get(idx)));
                }
            });

        } else if (given == PropertyType.DOUBLE) {
            coerceIn(new Caster<GmDoubleProperty, GmStringProperty>() {

                @Override
                public void cast(long idx, GmDoubleProperty source, GmStringProperty target) {
                    target.set(idx, String.valueOf(source.get(idx)));
                }
            });

        } else if (given == PropertyType.BOOLEAN) {
            coerceIn(new Caster<GmBooleanProperty, GmStringProperty>() {

                @Override
                public void cast(long idx, GmBooleanProperty source, GmStringProperty target) {
                    target.set(idx, String.valueOf(source.get(idx)));
                }
            });
        }
    }
}
