/*
 * Describes a compiled analysis by id, argument types and return type, plus a link list. The link
 * list stays null until injectLinks builds it from the id, so setId must come before injectLinks.
 */
package oracle.pgx.api.internal;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.Link;
import oracle.pgx.common.LinkRel;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.ReturnType;

/**
 * Signature of a compiled analysis: its id, argument types and return type.
 */
public class CompiledProgramMetaData {

    private String id;
    private ReturnType returnType;
    private ArgumentType[] argumentTypes;
    private List<Link> links;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ReturnType getReturnType() {
        return returnType;
    }

    public void setReturnType(ReturnType returnType) {
        this.returnType = returnType;
    }

    public ArgumentType[] getArgumentTypes() {
        return argumentTypes;
    }

    public void setArgumentTypes(ArgumentType[] argumentTypes) {
        this.argumentTypes = argumentTypes;
    }

    public List<Link> getLinks() {
        return links;
    }

    /**
     * Sets the self link of this analysis below the given base URI.
     */
    public void injectLinks(URI baseUri) {
        // A null base gives the relative URI analyses/<id>. Otherwise the path is resolved against
        // the base, so a base ending in a segment without a trailing slash has that last segment
        // replaced.
        URI self = baseUri == null ? URI.create("analyses/" + id) : baseUri.resolve("analyses/" + id);
        // Replaces any earlier links with an immutable one-element list.
        links = Collections.singletonList(new Link(LinkRel.SELF, self));
    }
}
