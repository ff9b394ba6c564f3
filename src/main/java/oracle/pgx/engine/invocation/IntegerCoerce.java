/*
 * Converts a property argument to and from INTEGER using per-index Caster objects given to the
 * inherited coerceIn and coerceOut. Only STRING is accepted as an in-argument; it is parsed to an
 * int, with null mapped to 0. An int result can be written back into LONG, FLOAT, DOUBLE or STRING
 * properties, by widening or by text formatting.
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

class IntegerCoerce extends PropertyCoerce {
  IntegerCoerce(
      Session session,
      InstanceManager instanceManager,
      PgxConfig pgxConfig,
      String graphName,
      int argIdx,
      boolean isOutArg,
      Argument[] args,
      PropertyType givenType) {
    super(session, instanceManager, pgxConfig, graphName, argIdx, isOutArg, args, givenType, PropertyType.INTEGER);
  }

  @Override
  protected boolean canTryCoerceInArg(PropertyType given) {
    // STRING is the only type accepted in both directions: it is parsed on the way in and
    // formatted on the way out.
    return given == PropertyType.STRING;
  }

  @Override
  protected void tryCoerceInArg(PropertyType given) {
    if (given == PropertyType.STRING) {
      coerceIn(new Caster<GmStringProperty, GmIntegerProperty>() {
        @Override
        public void cast(long idx, GmStringProperty source, GmIntegerProperty target) {
          // The string is read once and reused for both the null check and the parse.
          String str = source.get(idx);
          if (str == null) {
            // A missing string value becomes 0 instead of failing the parse.
            target.set(idx, 0);
          } else {
            // Parsing is decimal only, with no trimming: " 7" or "2147483648" throw
            // NumberFormatException, while "+5" gives 5.
            target.set(idx, Integer.parseInt(str));
          }
        }
      });
    }
  }

  @Override
  protected boolean canTryCoerceOutArg(PropertyType given) {
    return given == PropertyType.LONG
        || given == PropertyType.FLOAT
        || given == PropertyType.DOUBLE
        || given == PropertyType.STRING;
  }

  @Override
  protected void tryCoerceOutArg(PropertyType given) {
    if (given == PropertyType.LONG) {
      coerceOut(new Caster<GmIntegerProperty, GmLongProperty>() {
        @Override
        public void cast(long idx, GmIntegerProperty source, GmLongProperty target) {
          // Widening an int to a long is exact, negatives included.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.FLOAT) {
      coerceOut(new Caster<GmIntegerProperty, GmFloatProperty>() {
        @Override
        public void cast(long idx, GmIntegerProperty source, GmFloatProperty target) {
          // Converting an int to a float can round: 16777217 becomes 16777216.0f, while the long
          // and double targets are exact.
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.DOUBLE) {
      coerceOut(new Caster<GmIntegerProperty, GmDoubleProperty>() {
        @Override
        public void cast(long idx, GmIntegerProperty source, GmDoubleProperty target) {
          target.set(idx, source.get(idx));
        }
      });
    } else if (given == PropertyType.STRING) {
      coerceOut(new Caster<GmIntegerProperty, GmStringProperty>() {
        @Override
        public void cast(long idx, GmIntegerProperty source, GmStringProperty target) {
          // Writes plain decimal text, so -42 becomes "-42".
          target.set(idx, String.valueOf(source.get(idx)));
        }
      });
    }
  }
}
