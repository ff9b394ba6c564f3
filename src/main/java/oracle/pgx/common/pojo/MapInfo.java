package oracle.pgx.common.pojo;

import java.net.URI;

import oracle.pgx.common.Self;
import oracle.pgx.common.types.PropertyType;

/**
 * Describes a map the engine holds for a session; its id is the map name. Maps created without a
 * graph have no graph name.
 */
public class MapInfo extends Self {

    public String name;
    public String graphName;
    public PropertyType keyType;
    public PropertyType valueType;

    public MapInfo() {
    }

    /**
     * @param baseUri base URI of the session; the self link is resolved against it when given
     */
    public MapInfo(String name, String graphName, URI baseUri) {
        super(name, baseUri == null ? null
                : baseUri.resolve(graphName == null ? "maps/" + name : "graphs/" + graphName + "/maps/" + name));
        this.name = name;
        this.graphName = graphName;
    }
}
