package oracle.pgx.config;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Templates of the links to engine resources, resolved against a session's base URI.
 */
public enum LinkTemplate {
    SNAPSHOT_SELF("graphs/%s/snapshots/%s");

    private final String template;

    LinkTemplate(String template) {
        this.template = template;
    }

    /**
     * Fills the template with the URL-encoded arguments; the link is relative when there is no base URI.
     */
    public URI generateLink(URI baseUri, String... args) {
        Object[] encoded = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            encoded[i] = URLEncoder.encode(args[i], StandardCharsets.UTF_8).replace("+", "%20");
        }
        URI link = URI.create(String.format(template, encoded));
        return baseUri == null ? link : baseUri.resolve(link);
    }
}
