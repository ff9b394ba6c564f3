package oracle.pgx.common;

import java.net.URI;

/**
 * A hypermedia link: a relation and the URI it points to.
 */
public class Link {

    private LinkRel rel;
    private URI href;

    public Link() {
    }

    public Link(LinkRel rel, URI href) {
        this.rel = rel;
        this.href = href;
    }

    public LinkRel getRel() {
        return rel;
    }

    public URI getHref() {
        return href;
    }

    @Override
    public String toString() {
        return rel + " -> " + href;
    }
}
