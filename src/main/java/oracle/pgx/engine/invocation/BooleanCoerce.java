/*
 * Coerces between a string property and the boolean property an algorithm expects, in both
 * directions: input strings are parsed into booleans, and boolean output is written back as
 * strings. Only a STRING given type is handled; for any other given type, both checks report that
 * no coercion can be tried.
 */
package oracle.pgx.engine.invocation;

import oracle.pgx.api.internal.Argument;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmStringProperty;

class BooleanCoerce extends PropertyCoerce {

    BooleanCoerce(Session session, InstanceManager instanceManager, PgxConfig pgxConfig, String graph, int argIdx,
            boolean isOutArg, Argument[] args, PropertyType given) {
        super(session, instanceManager, pgxConfig, graph, argIdx, isOutArg, args, given, PropertyType.BOOLEAN);
    }

    @Override
    protected boolean canTryCoerceInArg(PropertyType given) {
        return given == PropertyType.STRING;
    }

    @Override
    protected void tryCoerceInArg(PropertyType given) {
        if (given == PropertyType.STRING) {
            coerceIn(new Caster<GmStringProperty, GmBooleanProperty>() {
                @Override
                public void cast(long idx, GmStringProperty source, GmBooleanProperty target) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text, including null, becomes false.
                    target.set(idx, Boolean.parseBoolean(source.get(idx)));
                }
            });
        }
    }

    @Override
    protected boolean canTryCoerceOutArg(PropertyType given) {
        return given == PropertyType.STRING;
    }

    @Override
    protected void tryCoerceOutArg(PropertyType given) {
        if (given == PropertyType.STRING) {
            coerceOut(new Caster<GmBooleanProperty, GmStringProperty>() {
                @Override
                public void cast(long idx, GmBooleanProperty source, GmStringProperty target) {
                    // Writes the text form of each boolean, which parseBoolean in the input
                    // direction reads back as the same value.
                    target.set(idx, String.valueOf(source.get(idx)));
                }
            });
        }
    }

}
