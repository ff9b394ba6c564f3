package oracle.pgx.api;

/**
 * A vertex of a {@link PgxGraph}, identified by its key.
 */
public interface PgxVertex<ID> {

    ID getId();
}
