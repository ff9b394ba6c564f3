/*
 * Declares the engine operations for user-written graph algorithms: compiling source into a named
 * invokeable, listing and describing what a session can call, running one by id with arguments,
 * and removing one. Every operation takes the Session, because InvocationManagerImpl resolves and
 * stores invokeables per session.
 */
package oracle.pgx.engine.invocation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.pgx.api.CompileException;
import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.MalformedProgramException;
import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.engine.Session;
import oracle.pgx.runtime.TaskContext;

public interface InvocationManager {

  CompilationResult compile(Session session, String code, boolean parallel,
      List<GmCompilerOptimization> disabledOptimizations, boolean verbose, boolean overwrite)
      throws CompileException, MalformedProgramException;

  CompiledProgramMetaData getMetaData(Session session, String id);

  Set<String> getAvailableAnalysisIds(Session session);

  Collection<CompiledProgramMetaData> getAvailableAnalyses(Session session);

  <T> AnalysisResult<T> run(TaskContext taskContext, Session session, String invokeableId, Argument[] arguments);

  /**
   * When ignoreNotFound is true, a missing name is a no-op.
   */
  void destroy(Session session, String compiledProgramId, boolean ignoreNotFound);
}
