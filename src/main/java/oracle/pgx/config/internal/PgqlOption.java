package oracle.pgx.config.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.config.PatternMatchingSemantic;

/**
 * An option a client gives with a PGQL query.
 */
public abstract class PgqlOption {

    /**
     * @return the options the client gave, without any default added; none for null
     */
    public static List<PgqlOption> getClientPgqlOptionsNoDefaults(List<PgqlOption> options) {
        return options == null ? Collections.emptyList() : new ArrayList<>(options);
    }

    /**
     * The pattern matching semantic of the query.
     */
    public static final class PgqlPatternMatchingSemanticOption extends PgqlOption {

        public static final PgqlPatternMatchingSemanticOption PGQL_HOMOMORPHISM_PATTERN_MATCHING_SEMANTIC =
                new PgqlPatternMatchingSemanticOption(PatternMatchingSemantic.HOMOMORPHISM);

        private final PatternMatchingSemantic patternMatchingSemantic;

        public PgqlPatternMatchingSemanticOption(PatternMatchingSemantic patternMatchingSemantic) {
            this.patternMatchingSemantic = patternMatchingSemantic;
        }

        public PatternMatchingSemantic getPatternMatchingSemantic() {
            return patternMatchingSemantic;
        }
    }

    /**
     * Whether the query is checked against the schema of the graph.
     */
    public static final class PgqlSchemaStrictnessOption extends PgqlOption {

        public static final PgqlSchemaStrictnessOption PGQL_STRICT_SCHEMA_MODE = new PgqlSchemaStrictnessOption(true);

        private final boolean strictSchemaMode;

        public PgqlSchemaStrictnessOption(boolean strictSchemaMode) {
            this.strictSchemaMode = strictSchemaMode;
        }

        public boolean isStrictSchemaMode() {
            return strictSchemaMode;
        }
    }
}
