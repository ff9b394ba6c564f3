package oracle.pgx.engine;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import oracle.pgx.api.CompileException;
import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.MalformedProgramException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.api.internal.CoreAnalysisApi;
import oracle.pgx.api.internal.characteristic.TargetPoolCharacteristic;
import oracle.pgx.api.internal.characteristic.WorkloadCharacteristicSet;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.exec.ConsumerRequest;
import oracle.pgx.engine.exec.FunctionRequest;
import oracle.pgx.engine.exec.Request;
import oracle.pgx.engine.exec.TaskType;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.invocation.InvocationManager;
import oracle.pgx.engine.refresh.GraphTaskLocking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every method wraps its work in a request and returns at once; session lookup and execution
 * happen when the queued task runs.
 */
public class CoreAnalysisImpl implements CoreAnalysisApi {

    private static final Logger LOG = LoggerFactory.getLogger(CoreAnalysisImpl.class);

    private final InvocationManager invocationManager;
    private final InstanceManager instanceManager;

    /**
     * This API is responsible for analysis related services that are often performed by the PGX server.
     * These include compiling, running, listing, retrieving and destroying analyses.
     * This class is thread safe.
     */
    @Inject
    public CoreAnalysisImpl(InvocationManager invocationManager, InstanceManager instanceManager) {
        this.invocationManager = invocationManager;
        this.instanceManager = instanceManager;
    }

    /**
     * Create a new EMD analysis by compiling a GM file.
     *
     * @param sessionId the session to use
     * @param code the code to compile
     * @param parallel boolean value to compile the code for parallel execution
     * @param disabled list of optimizations to disable during compilation
     * @param verbose verbose flag passed to the compiler
     *
     * @see GmCompilerOptimization
     */
    @Override
    public synchronized PgxFuture<CompilationResult> createAnalysis(String sessionId, String code, boolean parallel,
            List<GmCompilerOptimization> disabled, boolean verbose, boolean overwrite) {
        // synchronized only serializes building and enqueuing the request; the compile itself runs
        // later on the server queue outside this lock.
        return Server.enqueue(new Request<CompilationResult>(sessionId, TaskType.CREATE_ANALYSIS) {
            @Override
            public CompilationResult doCall() throws CompileException, MalformedProgramException {
                // Null code is rejected when the task runs, so callers see it as a failed future
                // rather than an exception from this method.
                if (code == null) {
                    throw new IllegalArgumentException(ErrorMessages.getMessage("CREATE_ANALYSIS_CODE_NULL"));
                }

                // The overwrite flag is passed through to the compile call even though the doc
                // comment does not list it.
                return invocationManager.compile(session, code, parallel, disabled, verbose, overwrite);
            }
        });
    }

    /**
     * Returns a list of available analysis ID in the EMD server.
     *
     * @param sessionId the session to use
     */
    @Override
    public synchronized PgxFuture<Set<String>> getAvailableAnalysisIds(String sessionId) {
        return Server.enqueue(
                new FunctionRequest<Set<String>>(sessionId, TaskType.GET_ANALYSIS_IDS, (session, request) -> {
                    return invocationManager.getAvailableAnalysisIds(session);
                }));
    }

    /**
     * Returns a list of available analysis metadata in the EMD server.
     *
     * @param sessionId the session to use
     */
    @Override
    public synchronized PgxFuture<Collection<CompiledProgramMetaData>> getAvailableAnalyses(String sessionId) {
        return Server.enqueue(new FunctionRequest<Collection<CompiledProgramMetaData>>(sessionId,
                TaskType.GET_AVAILABLE_ANALYSIS_METADATA, (session, request) -> {
                    return invocationManager.getAvailableAnalyses(session);
                }));
    }

    /**
     * Returns metadata about a particular EMD analysis.
     *
     * @param sessionId the session to use
     * @param analysisId ID of the EMD analysis
     */
    @Override
    public PgxFuture<CompiledProgramMetaData> getAnalysisMetaData(String sessionId, String analysisId) {

        return Server.enqueue(new FunctionRequest<CompiledProgramMetaData>(sessionId, TaskType.GET_ANALYSIS_META_DATA,
                (session, request) -> {
                    // Not synchronized, unlike the listing methods; it only enqueues, so ordering
                    // is decided by the server queue.
                    return invocationManager.getMetaData(session, analysisId);
                }));
    }

    /**
     * Destroys an EMD analysis.
     *
     * @param sessionId the session to use
     * @param analysisName name of the EMD analysis to destroy
     * @param ignoreNotFound if <code>true</code>, no error will be thrown if analysis cannot be found
     */
    @Override
    public PgxFuture<Void> destroyAnalysis(String sessionId, String analysisName, boolean ignoreNotFound) {
        return Server.enqueue(new ConsumerRequest(sessionId, TaskType.DESTROY_ANALYSIS,
                (session, request) -> invocationManager.destroy(session, analysisName, ignoreNotFound)));
    }

    /**
     * Run an EMD analysis
     *
     * @param sessionId the session to use
     * @param analysisId ID of the EMD analysis to run
     * @param args the run's arguments
     * @param additionalWorkloadCharacteristics additional workload hints.
     */
    @Override
    public synchronized <T> PgxFuture<AnalysisResult<T>> runAnalysis(String sessionId, String analysisId,
            Argument[] args, Class<T> expectedReturnType, WorkloadCharacteristicSet additionalWorkloadCharacteristics) {

        FunctionRequest<AnalysisResult<T>> task = new FunctionRequest<AnalysisResult<T>>(sessionId,
                TaskType.RUN_ANALYSIS, additionalWorkloadCharacteristics, (session, request) -> {
                    // Validated inside the task so the error completes the future, but
                    // Argument.getGraphs(args) below runs first on the caller thread and receives
                    // the null.
                    if (args == null) {
                        throw new IllegalArgumentException(ErrorMessages.getMessage("RUN_ANALYSIS_ARGS_NULL"));
                    }

                    // Read from the request, not the parameter, so it reflects the characteristics
                    // the request holds after construction, including the additional ones passed
                    // in.
                    WorkloadCharacteristicSet workloadCharacteristics = request.getWorkloadCharacteristics();
                    // Analyses may not request the synchronized pool; this is checked inside the
                    // task, so the rejection arrives as a failed future, not a thrown call.
                    if (workloadCharacteristics.contains(TargetPoolCharacteristic.SYNCHRONIZED)) {
                        throw new IllegalArgumentException(
                                ErrorMessages.getMessage("RUN_ANALYSIS_INVALID_TARGET_POOL"));
                    }

                    if (LOG.isDebugEnabled()) {
                        StringBuilder log = new StringBuilder();
                        log.append("analyze id = ").append(analysisId).append(" args = [");
                        log.append(Arrays.stream(args).map(arg -> arg.getType() + "=" + arg.getValue())
                                .collect(Collectors.joining(",", "[", "]")));
                        // Arrays.stream joining adds its own brackets, so appending ']' closes the
                        // outer bracket, e.g. "args = [[a=1]" becomes "args = [[a=1]]".
                        log.append(']');
                        LOG.debug(log.toString());
                    }

                    return invocationManager.run(request, session, analysisId, args);
                });
        // The graphs referenced by the arguments are locked for the run, so the task goes through
        // GraphTaskLocking instead of Server.enqueue.
        String[] graphNames = Argument.getGraphs(args);
        return GraphTaskLocking.enqueueWithGraphLocking(sessionId, task, instanceManager, graphNames);
    }
}
