package oracle.pgx.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A resource the engine created for a client: its id and its links.
 */
public class Self {

    private String id;
    private List<Link> links = new ArrayList<>();

    public Self() {
    }

    public Self(String id) {
        this.id = id;
    }

    /**
     * @param selfUri the resource's own URI; no self link is added when null
     */
    public Self(String id, URI selfUri) {
        this(id);
        if (selfUri != null) {
            links.add(new Link(LinkRel.SELF, selfUri));
        }
    }

    public String getId() {
        return id;
    }

    public List<Link> getLinks() {
        return links;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
