package oracle.pgx.config;

/**
 * A property graph kept in a database ({@link Format#PG}).
 */
public abstract class AbstractPgGraphConfig extends GraphConfig {

    private DbEngine dbEngine;

    public DbEngine getDbEngine() {
        return dbEngine;
    }
}
