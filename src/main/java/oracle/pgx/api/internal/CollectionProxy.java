package oracle.pgx.api.internal;

import java.net.URI;

import oracle.pgx.common.types.CollectionType;

/**
 * Read access to the elements of a collection held by the engine.
 */
public interface CollectionProxy extends Iterable<Object> {

    int size() throws ProxyException;

    CollectionType getType() throws ProxyException;

    URI getBaseUri();
}
