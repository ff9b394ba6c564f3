/*
 * Converts a graph property argument between DOUBLE and another property type by handing a Caster
 * to the inherited coerceIn or coerceOut. Each pair of hooks first decides whether a given type is
 * accepted, then builds the matching per-index caster. For in-arguments the caster reads the given
 * type and writes a double; for out-arguments it reads the double and writes the given type.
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

class DoubleCoerce extends PropertyCoerce {
  DoubleCoerce(
      Session session,
      InstanceManager instanceManager,
      PgxConfig pgxConfig,
      String graphName,
      int argIdx,
      boolean isOutArg,
      Argument[] args,
      PropertyType given) {
    // DOUBLE is fixed as the target type, while the given type comes from the caller.
    super(session, instanceManager, pgxConfig, graphName, argIdx, isOutArg, args, given, PropertyType.DOUBLE);
  }

  @Override
  protected boolean canTryCoerceInArg(PropertyType given) {
    return given == PropertyType.INTEGER
        || given == PropertyType.LONG
        || given == PropertyType.FLOAT
        || given == PropertyType.STRING;
  }

  @Override
  protected void tryCoerceInArg(PropertyType given) {
    if (given == PropertyType.INTEGER) {
      coerceIn(new Caster<GmIntegerProperty, GmDoubleProperty>() {
        @Override
        public void cast(long idx, GmIntegerProperty source, GmDoubleProperty target) {
          // Widening an int to a double is exact, so 7 becomes 7.0.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.LONG) {
      coerceIn(new Caster<GmLongProperty, GmDoubleProperty>() {
        @Override
        public void cast(long idx, GmLongProperty source, GmDoubleProperty target) {
          // Longs above 2^53 may round: 9007199254740993 becomes 9007199254740992.0.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.FLOAT) {
      coerceIn(new Caster<GmFloatProperty, GmDoubleProperty>() {
        @Override
        public void cast(long idx, GmFloatProperty source, GmDoubleProperty target) {
          // Widening a float keeps its binary value, so 0.1f shows up as 0.10000000149011612.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.STRING) {
      coerceIn(new Caster<GmStringProperty, GmDoubleProperty>() {
        @Override
        public void cast(long idx, GmStringProperty source, GmDoubleProperty target) {
          // Double.parseDouble trims whitespace, so " 2.5 " gives 2.5, and text that is not a
          // number throws NumberFormatException.
          target.set(idx, source.get(idx) == null ? 0d : Double.parseDouble(source.get(idx)));
        }
      });
    }
  }

  @Override
  protected boolean canTryCoerceOutArg(PropertyType given) {
    // Out-arguments can be converted back only into STRING.
    return given == PropertyType.STRING;
  }

  @Override
  protected void tryCoerceOutArg(PropertyType given) {
    if (given == PropertyType.STRING) {
      coerceOut(new Caster<GmDoubleProperty, GmStringProperty>() {
        @Override
        public void cast(long idx, GmDoubleProperty source, GmStringProperty target) {
          // String.valueOf uses Java's double formatting, so 1e10 is written as 1.0E10 rather than
          // 10000000000.
          target.set(idx, String.valueOf(source.get(idx)));
        }
      });
    }
  }
}
