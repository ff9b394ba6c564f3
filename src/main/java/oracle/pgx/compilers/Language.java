package oracle.pgx.compilers;

/**
 * The languages the engine compiles: graph algorithms (Green-Marl, legacy or current, and Java)
 * and PGQL queries.
 */
public enum Language {
    GM_LEGACY,
    GM,
    JAVA,
    PGQL
}
