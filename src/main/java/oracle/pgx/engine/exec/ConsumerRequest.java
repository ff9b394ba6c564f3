package oracle.pgx.engine.exec;

import oracle.pgx.common.util.function.BiConsumerWithException;
import oracle.pgx.engine.Session;

/**
 * A {@link Request} which just invokes an arbitrary {@link BiConsumerWithException} on a session thread.
 */
public class ConsumerRequest extends Request<Void> {


    private final BiConsumerWithException<Session, Request<Void>, Exception> requestConsumer;

    /**
     * Constructor.
     *
     * @param sessionId The session id
     * @param type task type
     * @param requestConsumer The request to be called on a session thread
     */
    public ConsumerRequest(String sessionId, TaskType type,
                           BiConsumerWithException<Session, Request<Void>, Exception> requestConsumer) {
        super(sessionId, type);
        this.requestConsumer = requestConsumer;
    }

    @Override
    public Void doCall() throws Exception {
        // The consumer receives the session resolved in the Request constructor, which is null
        // when the session was not found or the server was absent.
        requestConsumer.acceptWithException(session, this);
        // Always yields null because the request type is Void.
        return null;
    }
}
