package oracle.pgx.engine.exec;

import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.util.function.BiFunctionWithException;
import oracle.pgx.engine.Session;

/**
 * A {@link Request} with a return value. This class is intended to be used for a {@link BiFunctionWithException}
 * which takes a {@link Session} and a {@link Request} as arguments.
 *
 * @param <T> return type of the request call that is executed within {@link Request#doCall()}
 */
public class FunctionRequest<T> extends Request<T> {


    private final BiFunctionWithException<Session, Request<T>, T, Exception> requestFunction;

    /**
     * Constructor.
     *
     * @param sessionId The session id
     * @param type task type
     * @param requestFunction The request to be called on a session thread
     */
    public FunctionRequest(String sessionId, TaskType type,
                           BiFunctionWithException<Session, Request<T>, T, Exception> requestFunction) {
        super(sessionId, type);
        this.requestFunction = requestFunction;
    }

    /**
     * Constructor with additional workload characteristics.
     *
     * @param sessionId The session id
     * @param type task type
     * @param workloadCharacteristicSet A set of additional workload characteristics for
     *                                  executing a call as a {@link Request}
     * @param requestFunction The request to be called on a session thread
     */
    public FunctionRequest(String sessionId, TaskType type, WorkloadCharacteristicSet workloadCharacteristicSet,
                           BiFunctionWithException<Session, Request<T>, T, Exception> requestFunction) {
        super(sessionId, type, workloadCharacteristicSet);
        this.requestFunction = requestFunction;
    }

    @Override
    public T doCall() throws Exception {
        return requestFunction.applyWithException(session, this);
    }
}
