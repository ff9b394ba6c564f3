package oracle.pgx.config;

/**
 * The language custom graph algorithms are compiled from.
 */
public enum Compiler {
    GM_LEGACY,
    GM,
    JAVA
}
