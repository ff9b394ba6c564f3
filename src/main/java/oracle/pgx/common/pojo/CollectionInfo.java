package oracle.pgx.common.pojo;

import java.net.URI;

import oracle.pgx.common.Self;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;

/**
 * Describes a collection the engine holds for a session; its id is the collection name.
 */
public class CollectionInfo extends Self {

    public String name;
    public String graphName;
    public PropertyType contentType;
    /** VERTEX or EDGE for collections of vertices or edges, else null. */
    public EntityType entityType;
    public CollectionType collectionType;
    public boolean isMutable;

    public CollectionInfo() {
    }

    /**
     * @param baseUri base URI of the session; the self link is resolved against it when given
     */
    public CollectionInfo(String name, String graphName, URI baseUri) {
        super(name, baseUri == null ? null : baseUri.resolve("graphs/" + graphName + "/collections/" + name));
        this.name = name;
        this.graphName = graphName;
    }
}
