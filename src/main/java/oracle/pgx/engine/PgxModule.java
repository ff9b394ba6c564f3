/*
 * Guice module that wires the engine. It binds the given PgxConfig and values derived from it,
 * makes the managers and core API implementations singletons, and picks the pool manager and
 * invokeable providers from config settings. All bindings are declared in configure, which Guice
 * runs when an injector is created from this module. Classes such as CoreSessionImpl then get
 * their managers through constructor injection from these bindings.
 */
package oracle.pgx.engine;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;

import java.io.File;

import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.CoreAnalysisApi;
import oracle.pgx.api.internal.CoreCollectionApi;
import oracle.pgx.api.internal.CoreFrameApi;
import oracle.pgx.api.internal.CoreGraphMutationsApi;
import oracle.pgx.api.internal.CoreGraphPersistenceApi;
import oracle.pgx.api.internal.CoreGraphPropertyApi;
import oracle.pgx.api.internal.CoreGraphTopologyApi;
import oracle.pgx.api.internal.CoreMapApi;
import oracle.pgx.api.internal.CoreMlLibApi;
import oracle.pgx.api.internal.CorePgqlApi;
import oracle.pgx.api.internal.CoreProxyApi;
import oracle.pgx.api.internal.CoreScalarApi;
import oracle.pgx.api.internal.CoreSessionApi;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.compilers.Compilers;
import oracle.pgx.config.GraphConfigFactory;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.engine.exec.ExecutionManager;
import oracle.pgx.engine.exec.ForkJoinPoolManager;
import oracle.pgx.engine.exec.PgxPoolManager;
import oracle.pgx.engine.exec.RtsPoolManager;
import oracle.pgx.engine.instance.InstanceManager;
import oracle.pgx.engine.instance.MutationManager;
import oracle.pgx.engine.invocation.AotInvokeableProvider;
import oracle.pgx.engine.invocation.InvocationManager;
import oracle.pgx.engine.invocation.InvocationManagerImpl;
import oracle.pgx.engine.invocation.InvokeableProvider;
import oracle.pgx.engine.invocation.JitInvokeableProvider;
import oracle.pgx.engine.persistence.PersistenceManager;
import oracle.pgx.engine.pgql.PgqlQueryManager;
import oracle.pgx.engine.pgql.PgqlQueryManagerImpl;
import oracle.pgx.runtime.udf.DefaultUdfManager;
import oracle.pgx.runtime.udf.UdfManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgxModule extends AbstractModule {

    public static final String TMP_DIR = "PGX_TMP_DIR";

    private static final Logger LOG = LoggerFactory.getLogger(PgxModule.class);

    private final File tmpDir;
    private final PgxConfig pgxConfig;

    /**
     * tmpDir may be null; pgxConfig is read throughout configure and must be non-null.
     */
    public PgxModule(File tmpDir, PgxConfig pgxConfig) {
        this.tmpDir = tmpDir;
        this.pgxConfig = pgxConfig;
    }

    @Override
    protected void configure() {
        bind(PgxConfig.class).toInstance(pgxConfig);
        // The runtime config is taken from pgxConfig once, at configure time, and bound as a fixed
        // instance.
        bind(RuntimeConfig.class).toInstance(pgxConfig.getRuntimeConfig());
        // The concrete pool manager class depends on the configured scheduler, as resolved by
        // getPoolManager.
        bind(PgxPoolManager.class).to(getPoolManager());
        bind(ErrorMessages.OptionalExceptionThrower.class)
                .toInstance(ErrorMessages.getOptionalExceptionThrower(pgxConfig));

        //setup manager
        bind(PersistenceManager.class).in(Singleton.class);
        // Singleton scope gives every injection point the same manager instance, so all core API
        // implementations share one of each.
        bind(InstanceManager.class).in(Singleton.class);
        bind(MutationManager.class).in(Singleton.class);
        bind(ExecutionManager.class).in(Singleton.class);
        bind(UdfManager.class).to(DefaultUdfManager.class).in(Singleton.class);

        bindInvokeableProviders();

        bind(InvocationManager.class).to(InvocationManagerImpl.class).in(Singleton.class);
        bind(PgqlQueryManager.class).to(PgqlQueryManagerImpl.class).in(Singleton.class);

        // Injectable static members of these classes are filled in when the injector is created.
        requestStaticInjection(Compilers.class);
        requestStaticInjection(GraphConfigFactory.class);

        // core
        configureCore();

        // bind the File used to store tmp files
        LinkedBindingBuilder<File> linkedBindingBuilder = bind(File.class).annotatedWith(Names.named(TMP_DIR));
        // Without a directory the named File is bound to a provider of null, so it can still be
        // requested, but Guice only injects that null where the injection point accepts it.
        if (tmpDir != null) {
            linkedBindingBuilder.toInstance(tmpDir);
        } else {
            linkedBindingBuilder.toProvider(Providers.of(null));
        }
    }

    private void configureCore() {
        //register core api's
        bind(CoreSessionApi.class).to(CoreSessionImpl.class).in(Singleton.class);
        bind(CoreAnalysisApi.class).to(CoreAnalysisImpl.class).in(Singleton.class);
        bind(CoreCollectionApi.class).to(CoreCollectionImpl.class).in(Singleton.class);
        bind(CoreGraphPersistenceApi.class).to(CoreGraphPersistenceImpl.class).in(Singleton.class);
        bind(CoreFrameApi.class).to(CoreFrameImpl.class).in(Singleton.class);
        bind(CoreGraphMutationsApi.class).to(CoreGraphMutationsImpl.class).in(Singleton.class);
        bind(CoreProxyApi.class).to(CoreProxyImpl.class).in(Singleton.class);
        bind(CoreCollectionApi.class).to(CoreCollectionImpl.class).in(Singleton.class);
        bind(CoreMapApi.class).to(CoreMapImpl.class).in(Singleton.class);
        bind(CoreGraphPropertyApi.class).to(CoreGraphPropertyImpl.class).in(Singleton.class);
        bind(CoreScalarApi.class).to(CoreScalarImpl.class).in(Singleton.class);
        bind(CoreGraphTopologyApi.class).to(CoreGraphTopologyImpl.class).in(Singleton.class);
        bind(CorePgqlApi.class).to(CorePgqlImpl.class).in(Singleton.class);
        bind(CoreMlLibApi.class).to(CoreMlLibImpl.class).in(Singleton.class);

        // Core is linked to Server, which is linked to the singleton CoreImpl, so both keys
        // resolve to the same instance.
        bind(Server.class).to(CoreImpl.class).in(Singleton.class);
        bind(Core.class).to(Server.class);
    }

    /**
     * @see oracle.pgx.engine.invocation.InvokeableProvider
     */
    private void bindInvokeableProviders() {
        // Builds a set binding; consumers inject Set<InvokeableProvider> and receive every
        // provider added below.
        Multibinder<InvokeableProvider> invokeableProviderBinder =
                Multibinder.newSetBinder(binder(), InvokeableProvider.class);

        // The ahead-of-time provider is always in the set; the JIT provider is added only when the
        // GM compiler is enabled in the config.
        invokeableProviderBinder.addBinding().to(AotInvokeableProvider.class);
        if (pgxConfig.isEnableGmCompiler()) {
            invokeableProviderBinder.addBinding().to(JitInvokeableProvider.class);
        }
    }

    private Class<? extends PgxPoolManager> getPoolManager() {
        // The enterprise scheduler maps to RtsPoolManager and the basic one to
        // ForkJoinPoolManager. Any other constant falls through to IllegalEnumConstantException,
        // and a null scheduler makes the switch throw NullPointerException.
        switch (pgxConfig.getScheduler()) {
            case ENTERPRISE_SCHEDULER:
                return RtsPoolManager.class;
            case BASIC_SCHEDULER:
                return ForkJoinPoolManager.class;
        }
        throw new IllegalEnumConstantException(pgxConfig.getScheduler());
    }
}
