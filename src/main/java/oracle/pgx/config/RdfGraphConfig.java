package oracle.pgx.config;

/**
 * An RDF graph kept in a database ({@link Format#RDF}).
 */
public abstract class RdfGraphConfig extends GraphConfig {
}
