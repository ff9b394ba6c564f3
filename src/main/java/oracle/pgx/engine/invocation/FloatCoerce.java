/*
 * Converts a property argument to and from FLOAT through per-index Caster objects passed to the
 * inherited coerceIn and coerceOut. In-arguments may arrive as INTEGER, LONG or STRING and are
 * turned into floats. A float result can be written back as INTEGER, LONG, DOUBLE or STRING. Each
 * can-try method accepts exactly the types its try method has a branch for.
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

class FloatCoerce extends PropertyCoerce {
  FloatCoerce(
      Session session,
      InstanceManager instanceManager,
      PgxConfig pgxConfig,
      String graphName,
      int argIdx,
      boolean isOutArg,
      Argument[] args,
      PropertyType given) {
    super(session, instanceManager, pgxConfig, graphName, argIdx, isOutArg, args, given, PropertyType.FLOAT);
  }

  @Override
  protected boolean canTryCoerceInArg(PropertyType given) {
    // DOUBLE is not listed, matching the absence of a DOUBLE branch in tryCoerceInArg.
    return given == PropertyType.INTEGER
        || given == PropertyType.LONG
        || given == PropertyType.STRING;
  }

  @Override
  protected void tryCoerceInArg(PropertyType given) {
    if (given == PropertyType.INTEGER) {
      coerceIn(new Caster<GmIntegerProperty, GmFloatProperty>() {
        @Override
        public void cast(long idx, GmIntegerProperty source, GmFloatProperty target) {
          // Ints above 2^24 lose precision: 16777217 becomes 16777216.0f.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.LONG) {
      coerceIn(new Caster<GmLongProperty, GmFloatProperty>() {
        @Override
        public void cast(long idx, GmLongProperty source, GmFloatProperty target) {
          // Converting a long to a float rounds to 24 significant bits, so large values may
          // change.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.STRING) {
      coerceIn(new Caster<GmStringProperty, GmFloatProperty>() {
        @Override
        public void cast(long idx, GmStringProperty source, GmFloatProperty target) {
          // A null string becomes 0.0f, as in the other numeric coercions.
          target.set(idx, source.get(idx) == null ? 0f : Float.parseFloat(source.get(idx)));
        }
      });
    }
  }

  @Override
  protected boolean canTryCoerceOutArg(PropertyType given) {
    return given == PropertyType.INTEGER
        || given == PropertyType.LONG
        || given == PropertyType.DOUBLE
        || given == PropertyType.STRING;
  }

  @Override
  protected void tryCoerceOutArg(PropertyType given) {
    if (given == PropertyType.INTEGER) {
      coerceOut(new Caster<GmFloatProperty, GmIntegerProperty>() {
        @Override
        public void cast(long idx, GmFloatProperty source, GmIntegerProperty target) {
          // The cast truncates toward zero and saturates: 2.9f gives 2, -2.9f gives -2, NaN gives
          // 0, and 1e10f gives Integer.MAX_VALUE.
          target.set(idx, (int) source.get(idx));
        }
      });
    } else if (given == PropertyType.LONG) {
      coerceOut(new Caster<GmFloatProperty, GmLongProperty>() {
        @Override
        public void cast(long idx, GmFloatProperty source, GmLongProperty target) {
          // The narrowing rules are the same as for int, with Long.MAX_VALUE as the bound: 1e20f
          // gives 9223372036854775807.
          target.set(idx, (long)source.get(idx));
        }
      });
    } else if (given == PropertyType.DOUBLE) {
      coerceOut(new Caster<GmFloatProperty, GmDoubleProperty>() {
        @Override
        public void cast(long idx, GmFloatProperty source, GmDoubleProperty target) {
          // Widening is exact in binary but shows decimal noise, so 0.1f becomes
          // 0.10000000149011612.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.STRING) {
      coerceOut(new Caster<GmFloatProperty, GmStringProperty>() {
        @Override
        public void cast(long idx, GmFloatProperty source, GmStringProperty target) {
          // Uses Float.toString formatting, so 10000000f becomes "1.0E7" and NaN becomes "NaN".
          target.set(idx, String.valueOf(source.get(idx)));
        }
      });
    }
  }
}
