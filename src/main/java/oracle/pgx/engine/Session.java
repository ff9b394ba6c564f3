package oracle.pgx.engine;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.Lock;

import oracle.pgx.api.PoolType;
import oracle.pgx.api.executionenvironment.ExecutionEnvironmentField;
import oracle.pgx.api.internal.characteristic.AccessCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.exec.Task;
import oracle.pgx.engine.exec.TaskQueue;
import oracle.pgx.engine.instance.AbstractProxy;
import oracle.pgx.engine.instance.SessionCache;

/**
 * A session represents the PGX-session on the server.
 *
 */
public class Session extends TaskQueue {
    /**
     * Identity of a session is its ID; equals and hashCode depend only on the class and this ID.
     */
    private final String id;
    public final String source;
    /**
     * Creation time in epoch milliseconds, taken when the object is constructed.
     */
    public final long created = System.currentTimeMillis();
    public final long idleTimeoutMs;
    public final long taskTimeoutMs;
    public long analysisMs;
    private final SessionCache cache;
    /**
     * This is a plain HashSet, so callers adding proxies from several threads must coordinate
     * themselves.
     */
    private final Set<AbstractProxy> proxies;
    private Task<?> currentTask;

    private final SessionEnvironment sessionEnvironment;

    private URI baseUri;

    public ScheduledFuture<?> timeoutTask;

    /**
     * Constructs a session.
     *
     * @param pgxConfig PgxConfig of the pgx instance
     * @param id the session ID
     * @param source source of origin
     * @param idleTimeoutMs session idleTimeoutMs
     * @param taskTimeoutMs tasks submitted in this session have to be completed after this timeout amount
     * @param baseURI PGX server base URI that the session connects to
     */
    public Session(PgxConfig pgxConfig,
                   String id,
                   String source,
                   long idleTimeoutMs,
                   long taskTimeoutMs,
                   URI baseURI) {
        this.id = id;
        this.source = source;
        this.idleTimeoutMs = idleTimeoutMs;
        this.taskTimeoutMs = taskTimeoutMs;
        this.baseUri = baseURI;

        cache = new SessionCache();
        proxies = new HashSet<>();
        sessionEnvironment = new SessionEnvironment(pgxConfig);
    }

    public String getId() {
        return id;
    }

    public void lock(final AccessCharacteristic accessType) {
        getLock(accessType).lock();
    }

    public void unlock(final AccessCharacteristic accessType) {
        getLock(accessType).unlock();
    }

    /**
     * Read-only access takes the shared read lock and read-write access takes the exclusive write
     * lock. Null is rejected, and a constant without a lock mapping throws.
     */
    private Lock getLock(final AccessCharacteristic accessType) {
        ErrorMessages.requireNonNull(accessType, "accessType");
        switch (accessType) {
            case READ_ONLY:
                return getReadWriteLock().readLock();
            case READ_WRITE:
                return getReadWriteLock().writeLock();
            default:
                throw new IllegalEnumConstantException(accessType);
        }
    }

    @Override
    public String getIdentifier() {
        return getId();
    }

    public void addProxy(AbstractProxy p) {
        proxies.add(p);
    }

    public Collection<AbstractProxy> getProxies() {
        return proxies;
    }

    public SessionCache getCache() {
        return cache;
    }

    /**
     * Synchronized so the dispatcher and worker threads see the same current task.
     */
    public synchronized void setCurrentTask(Task<?> task) {
        currentTask = task;
    }

    public synchronized Task<?> getCurrentTask() {
        return currentTask;
    }

    @Override
    public String toString() {
        return "Session [id=" + id + "]";
    }

    /**
     * Update the environment of this session.
     * The session environment is a collection of objects that are retained throughout a session and need to be accessible
     * to all its tasks.
     *
     * @param poolType the type of the computation facet of the session to update.
     * @param env the field of the environment to update
     * @param value the new value of the field of the environment to update
     *
     * @see SessionEnvironment
     */
    void updateEnvironment(PoolType poolType, ExecutionEnvironmentField env, Object value) {
        sessionEnvironment.update(poolType, env, value);
    }

    /**
     * Retrieves the field of the session environment
     *
     * @param poolType the type of the computation facet of the session to update.
     * @param env the field of the environment to update
     * @return the value of the field.
     */
    Object getEnvironment(PoolType poolType, ExecutionEnvironmentField env) {
        return sessionEnvironment.get(poolType, env);
    }

    /**
     * Get the session environment that is tied to the session.
     *
     * @return the session environment
     */
    public SessionEnvironment getSessionEnvironment() {
        return sessionEnvironment;
    }

    void setCharacteristics(WorkloadCharacteristicSet workloadCharacteristic) {
        sessionEnvironment.setWorkloadCharacteristics(workloadCharacteristic);
    }

    public URI getBaseUri() {
        return baseUri;
    }

    /**
     * Equality for Session objects. Two session objects are considered equals when their classes are the same and the session
     * IDs are equals
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class matching keeps equals symmetric between Session and any subclass.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Session other = (Session) obj;
        return getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        // The class name is included so the hash agrees with equals, which also requires the
        // classes to match.
        String s = this.getClass().getName() + this.getId();
        return s.hashCode();
    }
}
