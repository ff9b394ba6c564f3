/*
 * Checks how PgxConfig is read from JSON. An empty object gives defaults, and given values are
 * read, with relative graph paths resolved against a parent path. Only top-level keys that were
 * given are reported as values without defaults. Unknown keys, wrongly typed values and unknown
 * enum names are refused with IllegalArgumentException.
 */
package oracle.pgx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PgxConfigTest {

    /**
     * Parses the JSON from an in-memory UTF-8 stream; parentPath is the directory that relative
     * paths are resolved against, or null.
     */
    private static PgxConfig read(String json, String parentPath) throws IOException {
        return PgxConfig.getInstance(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), parentPath);
    }

    @Test
    void emptyConfigGivesDefaults() throws IOException {
        PgxConfig config = read("{}", null);
        // With no tmp dir given, the JVM's java.io.tmpdir is used.
        assertEquals(System.getProperty("java.io.tmpdir"), config.getTmpDir());
        assertEquals(SchedulerStrategy.BASIC_SCHEDULER, config.getScheduler());
        assertTrue(config.getBasicSchedulerConfig().getNumWorkersAnalysis() > 0);
        assertTrue(config.getBasicSchedulerConfig().getNumWorkersFastTrackAnalysis() > 0);
        assertTrue(config.getBasicSchedulerConfig().getNumWorkersIo() > 0);
        assertTrue(config.getGraphs().isEmpty() && config.getPreloadGraphs().isEmpty());
        // Nothing was given, so no value counts as set apart from its default.
        assertTrue(config.getValuesWithoutDefaults().isEmpty());
    }

    @Test
    void givenValuesAreRead() throws IOException {
        PgxConfig config = read("{\"scheduler\": \"enterprise_scheduler\", \"graphs\": [\"g.json\"],"
                + " \"enterprise_scheduler_config\": {\"num_io_threads_per_task\": 2,"
                + " \"analysis_task_config\": {\"priority\": \"high\"}}}", "/cfg");
        assertEquals(SchedulerStrategy.ENTERPRISE_SCHEDULER, config.getScheduler());
        // Paths.get builds the expected path, so the separator matches the platform.
        assertEquals(List.of(Paths.get("/cfg", "g.json").toString()), config.getGraphs());
        EnterpriseSchedulerConfig enterprise = config.getEnterpriseSchedulerConfig();
        assertEquals(2, enterprise.getNumIoThreadsPerTask());
        assertEquals(TaskPriority.HIGH, enterprise.getAnalysisTaskConfig().getValues().get(AnalysisTaskConfig.Field.PRIORITY));
        // Only analysis_task_config was given, yet the fast analysis config also reports HIGH.
        assertEquals(TaskPriority.HIGH, enterprise.getFastAnalysisTaskConfig().getValues().get(AnalysisTaskConfig.Field.PRIORITY));
        // Only the three top-level keys are reported; the nested keys count under
        // enterprise_scheduler_config.
        assertEquals(Set.of(PgxConfig.Field.SCHEDULER, PgxConfig.Field.GRAPHS, PgxConfig.Field.ENTERPRISE_SCHEDULER_CONFIG),
                config.getValuesWithoutDefaults().keySet());
    }

    @Test
    void unknownKeyOrWrongTypeIsRefused() {
        // These are an unknown key, a string where a number is expected, an unknown scheduler name
        // and a boolean where a number is expected.
        assertThrows(IllegalArgumentException.class, () -> read("{\"num_workers\": 4}", null));
        assertThrows(IllegalArgumentException.class, () -> read("{\"max_active_sessions\": \"10\"}", null));
        assertThrows(IllegalArgumentException.class, () -> read("{\"scheduler\": \"fastest\"}", null));
        assertThrows(IllegalArgumentException.class,
                () -> read("{\"basic_scheduler_config\": {\"num_workers_io\": true}}", null));
    }
}
