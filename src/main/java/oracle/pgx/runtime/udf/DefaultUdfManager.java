/*
 * Loads UDF declarations once, at construction, into an inventory that later lookups read. getUdf
 * finds a declaration by namespace and name. createExecutor then loads the declared class through
 * the context class loader and binds the first public static method whose name and parameters fit.
 */
package oracle.pgx.runtime.udf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.primitives.Primitives;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.PgxConfig;
import oracle.pgx.udf.UdfInventory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the UDFs from the JSON files ({@code *.json}) of the configured UDF directory; none if no
 * directory is configured. Each file holds
 * <pre>
 * {"user_defined_functions": [{"namespace": "my", "function_name": "twice",
 *   "implementation_reference": "com.example.MyUdfs", "source_function_name": "twice",
 *   "return_type": "integer", "arguments": [{"name": "x", "type": "integer"}]}]}
 * </pre>
 * where {@code source_function_name}, the Java method name, defaults to {@code function_name}.
 */
public class DefaultUdfManager implements UdfManager {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultUdfManager.class);

    private final UdfInventory inventory;

    /**
     * Injected form: it takes the directory from the engine configuration.
     */
    @Inject
    public DefaultUdfManager(PgxConfig config) {
        this(config.getUdfConfigDirectory());
    }

    /**
     * With a null directory the inventory is empty. An I/O or JSON parse error in any file aborts
     * construction as an UncheckedIOException, and UDFs parsed so far are discarded.
     */
    public DefaultUdfManager(String udfConfigDirectory) {
        List<Udf> udfs = new ArrayList<>();
        if (udfConfigDirectory != null) {
            // The glob matches entries directly in the directory by name only; subdirectories are
            // not searched.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(udfConfigDirectory), "*.json")) {
                ObjectMapper mapper = new ObjectMapper();
                for (Path file : files) {
                    LOG.info("reading UDFs from {}", file);
                    // path yields a missing node for an absent key, and iterating it gives
                    // nothing, so a file without the key adds no UDFs.
                    for (JsonNode udf : mapper.readTree(file.toFile()).path("user_defined_functions")) {
                        udfs.add(parseUdf(udf));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read UDF directory " + udfConfigDirectory, e);
            }
        }
        this.inventory = new UdfInventory(udfs);
    }

    private static Udf parseUdf(JsonNode json) {
        List<Udf.Argument> arguments = new ArrayList<>();
        for (JsonNode argument : json.path("arguments")) {
            arguments.add(new Udf.Argument(argument.path("name").asText(), PropertyType.fromKey(argument.path("type").asText())));
        }
        String functionName = json.path("function_name").asText();
        // asText(functionName) returns the fallback when source_function_name is absent, so the
        // Java method defaults to the declared name.
        return new Udf(json.path("namespace").asText(), functionName, json.path("implementation_reference").asText(),
            json.path("source_function_name").asText(functionName), PropertyType.fromKey(json.path("return_type").asText()),
            arguments);
    }

    @Override
    public Udf getUdf(String namespace, String functionName) {
        return inventory.find(namespace, functionName)
            .orElseThrow(() -> new NotFoundException("UDF " + namespace + "." + functionName + " is not defined"));
    }

    @Override
    public UdfExecutor createExecutor(Udf udf) {
        Class<?> implementation;
        try {
            // Passing true runs the class's static initializers now, so their failures surface at
            // executor creation.
            implementation = Class.forName(udf.getImplementationReference(), true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class " + udf.getImplementationReference() + " of UDF " + udf + " not found", e);
        }
        // getMethods lists public methods, inherited ones included, in no particular order. If
        // several overloads fit, which one is bound is not fixed. The return type is not checked
        // here.
        for (Method method : implementation.getMethods()) {
            if (method.getName().equals(udf.getSourceFunctionName()) && Modifier.isStatic(method.getModifiers())
                    && takesArguments(method, udf.getArguments())) {
                return new UdfExecutor(udf, method);
            }
        }
        throw new IllegalArgumentException("no public static method " + udf.getSourceFunctionName() + " in "
            + udf.getImplementationReference() + " fits the arguments of UDF " + udf);
    }

    private static boolean takesArguments(Method method, List<Udf.Argument> arguments) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length != arguments.size()) {
            return false;
        }
        for (int i = 0; i < parameterTypes.length; i++) {
            // Wrapping lets primitive parameters match: an int parameter becomes Integer and
            // accepts an argument whose type class is Integer. A wider parameter type such as
            // Object also accepts it.
            if (!Primitives.wrap(parameterTypes[i]).isAssignableFrom(arguments.get(i).getType().getTypeClass())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public UdfInventory getAvailableUdfs() {
        return inventory;
    }
}
