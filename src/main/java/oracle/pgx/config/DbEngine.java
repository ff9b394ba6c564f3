package oracle.pgx.config;

/**
 * Database engine a property graph is kept in.
 */
public enum DbEngine {
    RDBMS
}
