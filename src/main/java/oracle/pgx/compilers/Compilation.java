package oracle.pgx.compilers;

/**
 * What a compiler gives back for a program or a query.
 */
public interface Compilation {

    /**
     * @return the compiler's messages (errors and warnings), empty if there were none
     */
    String getMessages();

    /**
     * @return true if the input was refused as malformed; the messages say why
     */
    boolean inputMalformed();

    /**
     * @return what was compiled: the analysis class of a program, the query of a PGQL text
     */
    Object getResult();
}
