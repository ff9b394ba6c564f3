/*
 * Counts values in two passes over all vertex tables. The first pass tallies how often each value
 * of the id property occurs across every table, and the second writes each vertex's tally into the
 * count property. Because the tally is global, a value shared by vertices in different tables
 * counts all of them. The loop conditions skip any table that lacks the needed properties.
 */
package oracle.pgx.algorithms.builtin;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.GmVertexTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmProperty;

/**
 * pgx_builtin_m1a_property_count_long and pgx_builtin_m1b_property_count_int: for each vertex, how
 * many vertices have its value of a LONG (m1a) or INTEGER (m1b) vertex property.
 */
public class PropertyCount {

    public PropertyCount() {
        this(TaskContext.DEFAULT_TASK_CONTEXT);
    }

    public PropertyCount(TaskContext context) {
    }

    public void propertyCountLong(GmGraphWithProperties graph, String idProperty, String countProperty) {
        // The long and int forms run the same code; only the id type declared in their metadata
        // differs.
        count(graph, idProperty, countProperty);
    }

    public void propertyCountInt(GmGraphWithProperties graph, String idProperty, String countProperty) {
        count(graph, idProperty, countProperty);
    }

    private static void count(GmGraphWithProperties graph, String idProperty, String countProperty) {
        // Keys are the boxed property values, compared by equals.
        Map<Object, Integer> counts = new HashMap<>();
        for (GmVertexTableWithProperties table : graph.getVertexTables()) {
            GmProperty<?> ids = table.getProperty(idProperty);
            for (long i = 0; ids != null && i < table.numElements(); i++) {
                counts.merge(ids.GET(i), 1, Integer::sum);
            }
        }
        for (GmVertexTableWithProperties table : graph.getVertexTables()) {
            GmProperty<?> ids = table.getProperty(idProperty);
            GmIntegerProperty count = (GmIntegerProperty) table.getProperty(countProperty);
            for (long i = 0; ids != null && count != null && i < table.numElements(); i++) {
                // Every value read here was tallied in the first pass, so the lookup finds it:
                // with values 7, 7 and 9 the vertices get 2, 2 and 1.
                count.set(i, counts.get(ids.GET(i)));
            }
        }
    }

    private static SmAlgorithmMetaData countMetaData(String procedure, Class<?> idType) {
        // Both forms take the graph, the input id property of the given type and the INTEGER
        // output count.
        return BuiltinAlgorithm.metaData(procedure, ReturnType.VOID,
            BuiltinAlgorithm.graph(),
            BuiltinAlgorithm.property("id", idType, EntityType.VERTEX, ArgumentKind.INPUT),
            BuiltinAlgorithm.property("count", GmIntegerProperty.class, EntityType.VERTEX, ArgumentKind.OUTPUT));
    }

    public static final class LongDefinition extends BuiltinAlgorithm {
        public LongDefinition() {
            super("pgx_builtin_m1a_property_count_long", PropertyCount.class,
                countMetaData("propertyCountLong", GmLongProperty.class));
        }
    }

    public static final class IntDefinition extends BuiltinAlgorithm {
        public IntDefinition() {
            super("pgx_builtin_m1b_property_count_int", PropertyCount.class,
                countMetaData("propertyCountInt", GmIntegerProperty.class));
        }
    }
}
