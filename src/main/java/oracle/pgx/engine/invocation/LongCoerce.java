/*
 * Converts a property argument to and from LONG with per-index Caster objects passed to the
 * inherited coerceIn and coerceOut. INTEGER and STRING values can feed a LONG in-argument. A long
 * result can be written back as FLOAT, DOUBLE or STRING, while INTEGER is not offered as an out
 * target because no branch narrows a long.
 */
package oracle.pgx.engine.invocation;

import oracle.pgx.api.internal.Argument;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmStringProperty;

class LongCoerce extends PropertyCoerce {
  LongCoerce(
      Session session,
      InstanceManager instanceManager,
      PgxConfig pgxConfig,
      String graphName,
      int argIdx,
      boolean isOutArg,
      Argument[] args,
      PropertyType given) {
    super(session, instanceManager, pgxConfig, graphName, argIdx, isOutArg, args, given, PropertyType.LONG);
  }

  @Override
  protected boolean canTryCoerceInArg(PropertyType given) {
    // Only lossless int widening and string parsing are accepted as inputs.
    return given == PropertyType.INTEGER || given == PropertyType.STRING;
  }

  @Override
  protected void tryCoerceInArg(PropertyType given) {
    if (given == PropertyType.INTEGER) {
      coerceIn(new Caster<GmIntegerProperty, GmLongProperty>() {
        @Override
        public void cast(long idx, GmIntegerProperty source, GmLongProperty target) {
          // Widening an int to a long is exact, including negatives, so -1 stays -1.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.STRING) {
      coerceIn(new Caster<GmStringProperty, GmLongProperty>() {
        @Override
        public void cast(long idx, GmStringProperty source, GmLongProperty target) {
          // Decimal only, so "010" gives 10; a null string becomes 0, as in the integer coercion.
          target.set(idx, source.get(idx) == null ? 0L : Long.parseLong(source.get(idx)));
        }
      });
    }
  }

  @Override
  protected boolean canTryCoerceOutArg(PropertyType given) {
    return given == PropertyType.FLOAT || given == PropertyType.DOUBLE || given == PropertyType.STRING;
  }

  @Override
  protected void tryCoerceOutArg(PropertyType given) {
    if (given == PropertyType.FLOAT) {
      coerceOut(new Caster<GmLongProperty, GmFloatProperty>() {
        @Override
        public void cast(long idx, GmLongProperty source, GmFloatProperty target) {
          // A float keeps about 24 significant bits, so 16777217 becomes 16777216.0f.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.DOUBLE) {
      coerceOut(new Caster<GmLongProperty, GmDoubleProperty>() {
        @Override
        public void cast(long idx, GmLongProperty source, GmDoubleProperty target) {
          // The conversion is exact up to 2^53; beyond that, values round to the nearest double.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.STRING) {
      coerceOut(new Caster<GmLongProperty, GmStringProperty>() {
        @Override
        public void cast(long idx, GmLongProperty source, GmStringProperty target) {
          // Writes Long.toString text, so -9000000000 becomes "-9000000000".
          target.set(idx, String.valueOf(source.get(idx)));
        }
      });
    }
  }
}
