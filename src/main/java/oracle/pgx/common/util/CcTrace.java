/*
 * Wraps the control or core object in a JDK dynamic proxy that forwards each interface call to the
 * real object and logs the method, its arguments and the elapsed microseconds at info level. The
 * config flag is read each time a returned function is applied, and the object comes back
 * unwrapped when tracing is off.
 */
package oracle.pgx.common.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.Function;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.Core;
import oracle.pgx.config.ClientConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client call tracing: when the client config sets enable_cctrace, every call on the control or
 * core object is logged with its arguments and duration.
 */
public final class CcTrace {

    private static final Logger LOG = LoggerFactory.getLogger(CcTrace.class);

    private CcTrace() {
    }

    public static Function<Control, Control> enableControlTracingIfConfigured(ClientConfig config) {
        return control -> config.isEnableCctrace() ? trace(Control.class, control) : control;
    }

    public static Function<Core, Core> enableCoreTracingIfConfigured(ClientConfig config) {
        return core -> config.isEnableCctrace() ? trace(Core.class, core) : core;
    }

    /**
     * Only methods of the given interface are traced, since the proxy implements just that one
     * type.
     */
    private static <T> T trace(Class<T> type, T target) {
        InvocationHandler handler = (proxy, method, args) -> {
            long start = System.nanoTime();
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the exception the target itself
                // threw.
                throw e.getCause();
            } finally {
                // Logging sits in finally, so failed calls are timed too; a call without arguments
                // shows empty parentheses.
                LOG.info("cctrace: {}.{}({}) took {} us", type.getSimpleName(), method.getName(),
                        args == null ? "" : Arrays.toString(args), (System.nanoTime() - start) / 1000);
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
