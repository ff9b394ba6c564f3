/*
 * Turns graph property operations into futures: each public method wraps one InstanceManager call
 * in a request, hands it to Server.enqueue and returns the future it gives back. Most results come
 * back as a CachedProperty and are turned into a Property result from the graph name and the
 * session's base URI. Two operations use their own Request subclasses. Creation records the new
 * property's name so that its rollback can enqueue destroyProperty for it. Destruction runs its
 * work in the readiness check and rethrows any caught exception from doCall.
 */
package oracle.pgx.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.CoreGraphPropertyApi;
import oracle.pgx.api.internal.EdgeLabel;
import oracle.pgx.api.internal.Property;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.VertexLabels;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.Request;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.engine.instance.InstanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreGraphPropertyImpl implements CoreGraphPropertyApi {

    private static final Logger LOG = LoggerFactory.getLogger(CoreGraphPropertyImpl.class);

    /**
     * Every request built here uses this shared manager, and this class keeps no property state of
     * its own.
     */
    private final InstanceManager instanceManager;

    @Inject
    public CoreGraphPropertyImpl(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    /**
     * The synchronized modifier holds this object's lock only while the request is built and
     * passed to Server.enqueue, and the returned future later yields the Property result.
     */
    @Override
    public synchronized PgxFuture<Property> createProperty(
            String sessionId,
            String graphName,
            EntityType entityType,
            PropertyType type,
            int dimension,
            String propertyName,
            boolean hardName) {

        return Server.enqueue(new Request<Property>(sessionId, TaskType.CREATE_PROPERTY) {

            // Stays null until addProperty has returned, so rollback can tell whether there is
            // anything to undo; volatile so the write in doCall is visible to whichever thread
            // runs rollback.
            volatile String name = null;

            @Override
            public Property doCall() {
                // The check runs before anything is added, so a negative dimension leaves name
                // null and makes rollback a no-op; a dimension of zero passes.
                if (dimension < 0) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_PROPERTY_DIMENSION"));
                }
                CachedProperty prop = instanceManager.addProperty(session, graphName, entityType, type, dimension, propertyName, hardName);
                name = prop.getName();
                return prop.createPropertyResult(graphName, session.getBaseUri());
            }

            @Override
            protected void rollback() {
                // If addProperty threw, name is still null and nothing is destroyed. Otherwise a
                // separate DESTROY_PROPERTY request is enqueued with a null entity type and
                // ignoreNotFound false, and its future is not waited on.
                if (name != null) {
                    LOG.debug("rollback node property " + name);
                    destroyProperty(sessionId, graphName, name, null, false);
                }
            }
        });
    }

    @Override
    public synchronized PgxFuture<Property> cloneProperty(
            String sessionId,
            String graphName,
            String propertyName,
            EntityType entityType,
            String name) {

        // The copy gets the caller's name from InstanceManager and is returned as a Property
        // result built the same way as in createProperty.
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.CLONE_PROPERTY,
                (session, request) -> {
                    CachedProperty prop = instanceManager.cloneProperty(session, graphName, propertyName, entityType, name);
                    return prop.createPropertyResult(graphName, session.getBaseUri());
                }));
    }

    @Override
    public synchronized <V> PgxFuture<Void> fillProperty(String sessionId, String graphName, String propertyName,
                                                         V value, EntityType entityType) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.FILL_PROPERTY,
                (session, request) -> {
                    instanceManager.fillProperty(session, graphName, propertyName, value, entityType);
                    // Returning null completes the Void future once the fill call has returned.
                    return null;
                }));
    }

    @Override
    public synchronized PgxFuture<List<Property>> expand(String sessionId, String graphName, String propertyName, EntityType entityType, String namePrefix) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.EXPAND_PROPERTY,
                (session, request) -> {
                    List<CachedProperty> cachedProps = instanceManager.expandProperty(session, graphName, propertyName, entityType, namePrefix);
                    // Results keep the order of the list returned by expandProperty, and an empty
                    // list gives an empty result.
                    List<Property> results = new ArrayList<>(cachedProps.size());
                    for (CachedProperty prop : cachedProps) {
                        results.add(prop.createPropertyResult(graphName, session.getBaseUri()));
                    }
                    return results;
                }));
    }

    @Override
    public synchronized PgxFuture<Property> combine(String sessionId, String graphName, EntityType type, List<String> propertyNames, String name) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.COMBINE_PROPERTY, (session, request) -> {
            CachedProperty prop = instanceManager.combineProperty(session, graphName, type, propertyNames, name);
            return prop.createPropertyResult(graphName, session.getBaseUri());
        }));
    }

    @Override
    public synchronized <V> PgxFuture<Void> setProperty(String sessionId, String graphName, String propertyName,
                                                        EntityType entityType, Map<Object, V> values, V defaultValue) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.SET_PROPERTY,
                (session, request) -> {
                    // The default fill runs before setProperty so that the entries from values are
                    // written last and win for their keys. With a null default the fill is skipped
                    // and only the keys in values are written.
                    if (defaultValue != null) {
                        instanceManager.fillProperty(session, graphName, propertyName, defaultValue, entityType);
                    }
                    instanceManager.setProperty(session, graphName, propertyName, values, entityType);
                    return null;
                }));
    }

    @Override
    public synchronized PgxFuture<Void> renameProperty(String sessionId, String graphName, String propertyName,
                                                       EntityType entityType, String newName) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.RENAME_PROPERTY, (session, request) -> {
            instanceManager.renameProperty(session, graphName, propertyName, entityType, newName);
        }));
    }

    /**
     * Not synchronized, unlike most methods here; it only enqueues a label lookup for the given
     * key.
     */
    @Override
    public PgxFuture<VertexLabels> getVertexLabels(String sessionId, String graphName, Object key) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_VERTEX_LABELS, (session, request) -> {
            return instanceManager.getVertexLabels(session, graphName, key);
        }));
    }

    @Override
    public PgxFuture<EdgeLabel> getEdgeLabel(String sessionId, String graphName, Object key) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_EDGE_LABEL, (session, request) -> {
            return instanceManager.getEdgeLabel(session, graphName, key);
        }));
    }

    @Override
    public synchronized PgxFuture<Object> getPropertyValue(String sessionId, String graphName, String propertyName,
                                                           EntityType entityType, Object key) {
        return Server.enqueue(
                new FunctionRequest<>(sessionId, TaskType.GET_PROPERTY_VALUE, (session, request) -> {
                    return instanceManager.getPropertyValue(session, graphName, propertyName, entityType, key);
                }));
    }

    @Override
    public synchronized PgxFuture<Void> destroyProperty(String sessionId, String graphName, String propertyName,
                                                        EntityType entityType, boolean ignoreNotFound) {
        return Server.enqueue(new Request<Void>(sessionId, TaskType.DESTROY_PROPERTY) {
            // Keeps an exception thrown by the destroy attempt in isReady so that doCall can
            // rethrow it through the future.
            private Exception exc;

            @Override
            public boolean isReady() {
                assert Server.inSync();
                // The destroy itself happens here, and the request reports ready only when
                // destroyProperty returns true.
                try {
                    return instanceManager.destroyProperty(getSession(), graphName, propertyName, entityType,
                            ignoreNotFound);
                } catch (Exception exc) {
                    // Reporting ready after a failure lets doCall run and surface the stored
                    // exception instead of leaving the request pending.
                    this.exc = exc;
                    return true;
                }
            }

            @Override
            public Void doCall() throws Exception {
                assert Server.inSync();
                // With no stored exception the destroy already succeeded in isReady, so the
                // request just completes with null.
                if (exc != null) {
                    throw exc;
                } else {
                    return null;
                }
            }
        });
    };

    /**
     * labelFlag is passed to InstanceManager before entityType, the reverse of this method's own
     * parameter order.
     */
    @Override
    public synchronized <T> PgxFuture<PropertyProxy<T>> getPropertyProxy(String sessionId, String graphName, String propertyName,
                                                                         EntityType entityType, boolean labelFlag) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.GET_PROPERTY_PROXY, (session, request) -> {
            return instanceManager.getPropertyProxy(session, graphName, propertyName, labelFlag, entityType);
        }));
    }

    @Override
    public PgxFuture<Void> publishProperty(String sessionId, String graphName, String propertyName,
                                           EntityType entityType) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.PUBLISH_GRAPH_PROPERTY, (session, request) -> {
            instanceManager.publishProperty(session, graphName, propertyName, entityType);
        }));
    }

    @Override
    public PgxFuture<Boolean> isPropertyPublished(String sessionId, String graphName, String propertyName,
                                                  EntityType entityType) {
        return Server.enqueue(new FunctionRequest<>(sessionId, TaskType.IS_PROPERTY_PUBLISHED, (session, request) -> {
            CachedProperty property = instanceManager.getProperty(session, graphName, propertyName, entityType);
            // A null lookup result gives false, so the future yields a Boolean rather than
            // failing.
            if (property == null) {
                return false;
            }
            return property.isPublished();
        }));
    }
}
