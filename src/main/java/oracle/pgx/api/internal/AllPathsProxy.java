package oracle.pgx.api.internal;

import java.net.URI;

/**
 * The paths from one source vertex to all others, as computed by a shortest path search.
 */
public interface AllPathsProxy {

    PathProxy getPath(Object destination);

    URI getBaseUri();
}
