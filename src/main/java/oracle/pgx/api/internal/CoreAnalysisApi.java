/*
 * Session-scoped analysis lifecycle: compile source into an analysis, list the analyses and their
 * signatures, run one with an argument array, and destroy one. Every call returns a PgxFuture.
 */
package oracle.pgx.api.internal;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;

/** Core operations that compile, list, run and destroy analyses. */
public interface CoreAnalysisApi {

    /**
     * The disabled list names compiler optimizations to switch off, and overwrite decides whether
     * an existing analysis may be replaced.
     */
    PgxFuture<CompilationResult> createAnalysis(String sessionId, String code, boolean parallel,
            List<GmCompilerOptimization> disabled, boolean verbose, boolean overwrite);

    PgxFuture<Set<String>> getAvailableAnalysisIds(String sessionId);

    PgxFuture<Collection<CompiledProgramMetaData>> getAvailableAnalyses(String sessionId);

    PgxFuture<CompiledProgramMetaData> getAnalysisMetaData(String sessionId, String analysisId);

    /**
     * ignoreNotFound decides whether a missing analysis is tolerated.
     */
    PgxFuture<Void> destroyAnalysis(String sessionId, String analysisName, boolean ignoreNotFound);

    <T> PgxFuture<AnalysisResult<T>> runAnalysis(String sessionId, String analysisId, Argument[] args,
            Class<T> expectedReturnType, WorkloadCharacteristicSet additionalWorkloadCharacteristics);
}
