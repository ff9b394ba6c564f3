/*
 * Builds, once at construction, a fixed table of invokeables from every Algorithm implementation
 * that Java's ServiceLoader finds, keyed by algorithm id, and answers all lookups from that table.
 * Both lookup methods ignore the session, so every session sees the same set, and the provider
 * reports that its entries cannot be overwritten.
 */
package oracle.pgx.engine.invocation;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import javax.inject.Inject;

import oracle.pgx.algorithms.Algorithm;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.InstanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AotInvokeableProvider implements InvokeableProvider {

    protected static final Logger LOG = LoggerFactory.getLogger(AotInvokeableProvider.class);

    protected final InstanceManager instanceManager;

    private final Map<String, Invokeable> invokeables = new HashMap<>();

    @Inject
    public AotInvokeableProvider(InstanceManager instanceManager, PgxConfig pgxConfig) throws Exception {
        this.instanceManager = instanceManager;

        // ServiceLoader creates each provider during iteration; a later algorithm with an id
        // already present replaces the earlier map entry, so the logged count is the number of
        // distinct ids.
        for (Algorithm algorithm : ServiceLoader.load(Algorithm.class)) {
            LOG.info("loading algorithm {}", algorithm.getId());
            final Invokeable invokeable = Invokeable.createInvokeable(instanceManager, pgxConfig, algorithm.getAppClass(),
                    algorithm.getMetaData(), true);
            invokeable.setId(algorithm.getId());
            invokeables.put(algorithm.getId(), invokeable);
        }
        LOG.info("successfully loaded {} algorithms", invokeables.size());
    }

    @Override
    public boolean supportsOverwrite() {
        return false;
    }

    @Override
    public Iterable<Invokeable> getInvokeables(Session session) {
        return invokeables.values();
    }

    @Override
    public Invokeable getInvokeable(Session session, String invokeableName) {
        // Returns null when no algorithm with that id was loaded.
        return invokeables.get(invokeableName);
    }

}
