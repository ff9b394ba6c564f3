/*
 * Coerces a property argument whose expected type is EDGE. It overrides none of the conversion
 * hooks, so every decision about accepting or converting a given type is inherited from
 * PropertyCoerce.
 */
package oracle.pgx.engine.invocation;

import oracle.pgx.api.internal.Argument;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.InstanceManager;

class EdgeCoerce extends PropertyCoerce {
  EdgeCoerce(
      Session session,
      InstanceManager instanceManager,
      PgxConfig pgxConfig,
      String graphName,
      int argIdx,
      boolean isOutArg,
      Argument[] args,
      PropertyType given) {
    super(session, instanceManager, pgxConfig, graphName, argIdx, isOutArg, args, given, PropertyType.EDGE);
  }
}
