package oracle.pgx.compilers;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.EnumMap;
import java.util.Map;

import oracle.pgx.api.CompileException;

/**
 * Gives the compiler of each language, one instance per language until {@link #cleanup()}. The
 * PGQL compiler is the class {@value #PGQL_COMPILER}, looked up by name; compilers are created
 * through the injector the engine gives (static injection), or with their no-argument constructor
 * when there is none.
 */
public final class Compilers {

    static final String PGQL_COMPILER = "oracle.pgx.compilers.PgqlCompiler";

    private static final Map<Language, String> IMPLEMENTATIONS = Map.of(
        Language.GM_LEGACY, GmStandInCompiler.class.getName(),
        Language.GM, GmStandInCompiler.class.getName(),
        Language.JAVA, JavaAnalysisCompiler.class.getName(),
        Language.PGQL, PGQL_COMPILER);

    private static final Map<Language, PgxCompiler<?>> COMPILERS = new EnumMap<>(Language.class);

    @Inject
    private static Injector injector;

    private Compilers() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Compilation> PgxCompiler<T> findCompiler(Language language) {
        return (PgxCompiler<T>) COMPILERS.computeIfAbsent(language, Compilers::create);
    }

    private static PgxCompiler<?> create(Language language) {
        try {
            Class<?> type = Class.forName(IMPLEMENTATIONS.get(language));
            Object compiler = injector != null ? injector.getInstance(type) : type.getDeclaredConstructor().newInstance();
            return (PgxCompiler<?>) compiler;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no compiler for " + language, e);
        }
    }

    public static void initCompiler(PgxCompiler<?> compiler) throws CompileException {
        compiler.init();
    }

    public static synchronized void cleanup() {
        COMPILERS.values().forEach(PgxCompiler::cleanup);
        COMPILERS.clear();
    }
}
