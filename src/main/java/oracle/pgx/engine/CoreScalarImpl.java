/*
 * Creates, sets, reads and destroys named scalars for a session by enqueueing one request per call
 * that delegates to the instance manager. Every public method is `synchronized` on this instance,
 * so enqueuing is serialized across threads. Scalars are addressed by name after creation.
 */
package oracle.pgx.engine;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.CoreScalarApi;
import oracle.pgx.api.internal.ScalarValue;
import oracle.pgx.common.Self;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;

public class CoreScalarImpl implements CoreScalarApi {

    private final InstanceManager instanceManager;

    @Inject
    public CoreScalarImpl(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    // ---------------------------------------------
    // Scalars
    // ---------------------------------------------

    @Override
    public synchronized PgxFuture<Self> createScalar(String sessionId, String graphName, PropertyType type,
                                           int dimension, String name) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.CREATE_SCALAR, (session, request) -> {
            // The check runs inside the queued request, not at call time, so the caller sees no
            // immediate exception. A dimension of 0 passes; -1 fails with
            // INVALID_SCALAR_DIMENSION.
            if (dimension < 0) {
                throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_SCALAR_DIMENSION"));
            }
            return instanceManager.addScalar(session, graphName, type, dimension, name);
        }));
    }

    @Override
    public synchronized <V> PgxFuture<Void> setScalarValue(String sessionId, String scalarName, V value) {
        // Uses a `FunctionRequest` returning null so the future is typed Void, unlike the
        // `ConsumerRequest` used for destroy.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.SET_SCALAR_VALUE, (session, request) -> {
            instanceManager.setScalarValue(session, scalarName, value);
            return null;
        }));
    }

    @Override
    public synchronized <V> PgxFuture<ScalarValue<V>> getScalarValue(String sessionId, String scalarName) {
        // The value type V is chosen by the caller and is not checked here against the scalar's
        // declared type.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_SCALAR_VALUE,
                (session, request) -> instanceManager.getScalarValue(session, scalarName)));
    }

    @Override
    public synchronized PgxFuture<Void> destroyScalar(String sessionId, String scalarName, boolean ignoreNotFound) {
        // `ignoreNotFound` is passed through, so whether a missing scalar fails is decided by the
        // instance manager.
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_SCALAR,
                (session, request) -> instanceManager.destroyScalar(session, scalarName, ignoreNotFound)));
    }
}
