package oracle.pgx.compilers;

import oracle.pgx.api.CompileException;

/**
 * Stand-in for the Green-Marl compilers (Language.GM and GM_LEGACY): this engine has no
 * Green-Marl compiler, so every program is reported as not compiled, with the reason.
 */
public class GmStandInCompiler implements PgxCompiler<GmCompilation> {

    @Override
    public GmCompilation compile(String code) throws CompileException {
        throw new CompileException("Green-Marl programs cannot be compiled: this engine has no Green-Marl compiler."
            + " Set graph_algorithm_language to JAVA to compile analyses written in Java.");
    }
}
