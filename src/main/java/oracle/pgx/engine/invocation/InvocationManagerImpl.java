/*
 * Compiles algorithm source into invokeables and resolves them for metadata, listing, running and
 * removal. Compilation goes through one compiler chosen on first use. The result is wrapped as an
 * Invokeable, checked for a name clash against every injected InvokeableProvider, and stored in
 * the session cache under its function name. Lookups ask the providers in set order and take the
 * first non-null hit, and listings merge what all providers return.
 */
package oracle.pgx.engine.invocation;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import oracle.pgx.api.CompileException;
import oracle.pgx.api.GmCompilerOptimization;
import oracle.pgx.api.MalformedProgramException;
import oracle.pgx.api.internal.AnalysisResult;
import oracle.pgx.api.internal.Argument;
import oracle.pgx.api.internal.CompilationResult;
import oracle.pgx.api.internal.CompiledProgramMetaData;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.compilers.Compilers;
import oracle.pgx.compilers.GmCompilation;
import oracle.pgx.compilers.Language;
import oracle.pgx.compilers.PgxCompiler;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.udf.UdfInventory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvocationManagerImpl implements InvocationManager {

  private static final Logger LOG = LoggerFactory.getLogger(InvocationManagerImpl.class);

  private final InstanceManager instanceManager;
  private final Set<InvokeableProvider> providers;
  private final File tmpDir;
  private final PgxConfig pgxConfig;
  /**
   * Set on first use by getCompiler from the configured algorithm language, then reused.
   */
  private PgxCompiler<GmCompilation> compiler = null;

  @Inject
  public InvocationManagerImpl(InstanceManager instanceManager,
      Set<InvokeableProvider> providers, @Named("PGX_TMP_DIR") File tmpDir, PgxConfig pgxConfig) {
    this.pgxConfig = pgxConfig;
    this.instanceManager = instanceManager;
    this.providers = providers;
    this.tmpDir = tmpDir;
  }

  @Override
  public CompilationResult compile(Session session, String code, boolean parallel, List<GmCompilerOptimization> disabledOptimizations,
      boolean verbose, boolean overwrite)
      throws CompileException, MalformedProgramException {
    PgxCompiler<GmCompilation> compiler = getCompiler();

    CompilationResult result = new CompilationResult();
    LOG.debug("compiling:");
    LOG.debug("{}", code);

    // The capacity covers the optimization flags; the verbose flag, when present, goes first.
    List<String> additionalFlags = new ArrayList<>(disabledOptimizations.size());

    if (verbose) {
      additionalFlags.add("-V=1");
    }
    for (GmCompilerOptimization disabledOptimization : disabledOptimizations) {
      additionalFlags.add(disabledOptimization.getFlag());
    }
    // Passes the UDFs currently registered with the instance manager to the compiler, together
    // with the temp directory.
    final UdfInventory availableUdfs = instanceManager.getUdfManager().getAvailableUdfs();
    GmCompilation compilation = compiler.compile(code, null, parallel, additionalFlags, availableUdfs, tmpDir);
    // Compiler messages are kept on the result and logged as warnings even when compilation
    // succeeds.
    if (compilation.getMessages() != null && compilation.getMessages().length() > 0) {
      result.setErrorMessage(compilation.getMessages());
      LOG.warn(compilation.getMessages());
    }
    // Malformed input is reported only after the messages are logged, so they appear both in the
    // log and in the exception.
    if (compilation.inputMalformed()) {
      throw new MalformedProgramException(compilation.getMessages());
    }
    Invokeable invokeable = Invokeable.createInvokeable(instanceManager, pgxConfig,
        compilation.getResult(), compilation.getAlgorithmMetaData());
    String name = invokeable.getFunctionName();
    assert name != null;

    // The clash check runs before setId and caching, so a rejected name leaves the session cache
    // untouched.
    checkForNameConflict(session, name, overwrite);

    // The function name doubles as the id later used by getMetaData, run and destroy.
    invokeable.setId(name);
    session.getCache().addInvokeable(name, invokeable);
    result.setSuccess(true);
    result.setMetaData(invokeable.getMetaData(session.getBaseUri()));
    return result;
  }

  private PgxCompiler<GmCompilation> getCompiler() {
    // Returns the existing compiler once it is set; an unrecognized language falls through to
    // default and leaves it null.
    if (compiler == null) {
      synchronized (this) {
        switch (pgxConfig.getGraphAlgorithmLanguage()) {
          case GM_LEGACY:
            compiler = Compilers.findCompiler(Language.GM_LEGACY);
            break;
          case GM:
            compiler = Compilers.findCompiler(Language.GM);
            break;
          case JAVA:
            compiler = Compilers.findCompiler(Language.JAVA);
            break;
          default:
            break;
        }
      }
    }
    return compiler;
  }

  private void checkForNameConflict(Session session, String name, boolean overwrite) {
    // Any provider that already resolves the name counts as a conflict; if there are several,
    // whichever one findAny returns decides whether overwriting is allowed.
    Optional<InvokeableProvider> conflictingProvider = providers.stream()
        .filter(provider -> provider.getInvokeable(session, name) != null)
        .findAny();
    if (!conflictingProvider.isPresent()) {
      return;
    }

    // This name is already used. Two things can lead to an error:
    // (1) overwrite is forbidden
    // (2) the provider that already holds the name does not support overwriting
    if (!overwrite) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("PROCEDURE_ALREADY_EXISTS", new Object[]{name}));
    }

    if (!conflictingProvider.get().supportsOverwrite()) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_OVERWRITE_PROCEDURE", new Object[]{name}));
    }

    LOG.debug("overwriting existing analysis " + name);
  }

  @Override
  public Set<String> getAvailableAnalysisIds(Session session) {
    // Ids are collected into a set, so an id offered by two providers appears once.
    return getAvailableAnalyses(session).stream()
        .map(CompiledProgramMetaData::getId)
        .collect(Collectors.toSet());
  }

  @Override
  public Collection<CompiledProgramMetaData> getAvailableAnalyses(Session session) {
    // Each provider's iterable is streamed sequentially and its entries mapped to metadata under
    // the session's base URI; duplicates across providers are kept.
    return providers.stream()
        .flatMap(provider -> StreamSupport.stream(provider.getInvokeables(session).spliterator(), false))
        .map(invokeable -> invokeable.getMetaData(session.getBaseUri()))
        .collect(Collectors.toList());
  }

  @Override
  public CompiledProgramMetaData getMetaData(Session session, String id) {
    Invokeable invokeable = findInvokeable(session, id);
    // Without a session, the metadata is built with a null base URI.
    if (session != null) {
      return invokeable.getMetaData(session.getBaseUri());
    } else {
      return invokeable.getMetaData(null);
    }
  }

  @Override
  public <T> AnalysisResult<T> run(TaskContext origin, Session session, String id, Argument[] args) {
    // An unknown id throws IllegalArgumentException from findInvokeable before anything is logged
    // or invoked.
    Invokeable invokeable = findInvokeable(session, id);
    LOG.debug("invoking {}", id);
    return invokeable.invoke(origin, session, args);
  }

  @Override
  public void destroy(Session session, String invokeableName, boolean ignoreNotFound) {
    // Only the session cache is searched, so analyses held by other providers cannot be removed
    // here.
    Invokeable invokeable = session.getCache().removeInvokeable(invokeableName);
    if (invokeable == null && !ignoreNotFound) {
      throw new IllegalArgumentException("can't find any analysis named " + invokeableName);
    }
  }

  private Invokeable findInvokeable(Session session, String id) {
    // Providers are asked in the iteration order of the injected set and the first non-null answer
    // wins; if none has the id, CANNOT_FIND_COMPILED_PROGRAM_ID is thrown.
    for (InvokeableProvider provider : providers) {
      Invokeable invokeable = provider.getInvokeable(session, id);
      if (invokeable != null) {
        return invokeable;
      }
    }
    throw new IllegalArgumentException(ErrorMessages.getMessage("CANNOT_FIND_COMPILED_PROGRAM_ID", new Object[]{id}));
  }
}
