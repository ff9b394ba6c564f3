/*
 * compile runs javac on the source into a fresh temporary directory and turns its diagnostics into
 * message text. It then loads the single public top-level class from the output with a new class
 * loader and derives its metadata by reflection on the constructors and method. A source refused
 * by javac or breaking the class contract gives a malformed result rather than an exception, while
 * I/O and loading failures raise CompileException. The temporary directory is deleted in every
 * case.
 */
package oracle.pgx.compilers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import oracle.pgx.algorithms.GraphProperty;
import oracle.pgx.api.CompileException;
import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.ReturnType;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.metadata.ArgumentKind;
import oracle.pgx.runtime.metadata.MetaArgument;
import oracle.pgx.runtime.metadata.MetaType;
import oracle.pgx.runtime.metadata.PropertyMetaType;
import oracle.pgx.runtime.metadata.ScalarMetaType;
import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;
import oracle.pgx.runtime.property.GmBooleanProperty;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmFloatProperty;
import oracle.pgx.runtime.property.GmIntegerProperty;
import oracle.pgx.runtime.property.GmLongProperty;
import oracle.pgx.runtime.property.GmNodeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.udf.UdfInventory;

import org.apache.commons.io.FileUtils;

/**
 * Compiles analyses written in Java with the JDK's compiler. The source declares one public class
 * with two public constructors, one without arguments and one taking a {@link TaskContext}, and one
 * public instance method: the analysis, named after it. Its parameters are, in the order a client
 * passes them: graphs ({@link GmGraphWithProperties}); property names, String parameters marked
 * {@link GraphProperty} (the property belongs to the graph parameter before it); values read
 * (primitives, String, collections, maps); values written (GmAtomic* scalars, MutableString). It
 * returns void, a primitive or a String.
 */
public class JavaAnalysisCompiler implements PgxCompiler<GmCompilation> {

    /**
     * Maps the exact Java return type of the analysis method to the reported type; boxed types or
     * arrays miss the map and are refused in metaData.
     */
    private static final Map<Class<?>, ReturnType> RETURN_TYPES = Map.of(void.class, ReturnType.VOID,
        boolean.class, ReturnType.BOOLEAN, int.class, ReturnType.INTEGER, long.class, ReturnType.LONG,
        float.class, ReturnType.FLOAT, double.class, ReturnType.DOUBLE, String.class, ReturnType.STRING);

    /**
     * Property class for each type named by a GraphProperty annotation; types not listed, such as
     * DATE, fall back to the generic GmProperty.
     */
    private static final Map<PropertyType, Class<?>> PROPERTY_CLASSES = Map.of(
        PropertyType.INTEGER, GmIntegerProperty.class, PropertyType.LONG, GmLongProperty.class,
        PropertyType.FLOAT, GmFloatProperty.class, PropertyType.DOUBLE, GmDoubleProperty.class,
        PropertyType.BOOLEAN, GmBooleanProperty.class, PropertyType.STRING, GmStringProperty.class,
        PropertyType.VERTEX, GmNodeProperty.class, PropertyType.EDGE, GmEdgeProperty.class);

    @Override
    public GmCompilation compile(String code) throws CompileException {
        return compile(code, null, true, List.of(), null, null);
    }

    @Override
    public GmCompilation compile(String code, String name, boolean parallel, List<String> flags, UdfInventory udfs,
            File tmpDir) throws CompileException {
        // Null when the JVM offers no system compiler, so this check gives a clear error instead
        // of a NullPointerException later.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            throw new CompileException("no Java compiler: the engine must run on a JDK to compile analyses");
        }
        Path output = null;
        try {
            // Each compilation gets its own directory, so concurrent compilations never see each
            // other's class files; tmpDir only chooses where it is created.
            output = tmpDir == null ? Files.createTempDirectory("analysis")
                : Files.createTempDirectory(tmpDir.toPath(), "analysis");
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            boolean compiled;
            try (StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, Locale.ROOT,
                    StandardCharsets.UTF_8)) {
                files.setLocation(StandardLocation.CLASS_OUTPUT, List.of(output.toFile()));
                // -parameters keeps parameter names in the class file, and metaData uses them as
                // argument names; -proc:none skips annotation processing.
                List<String> options = List.of("-parameters", "-proc:none", "-classpath", classPath());
                compiled = javac.getTask(null, files, diagnostics, options, null, List.of(new Source(code))).call();
            }
            String messages = diagnostics.getDiagnostics().stream()
                .filter(d -> d.getKind() != Diagnostic.Kind.NOTE)
                .map(d -> d.getKind() + " at line " + d.getLineNumber() + ": " + d.getMessage(Locale.ROOT))
                .collect(Collectors.joining("\n"));
            if (!compiled) {
                return GmCompilation.malformed(messages);
            }
            Class<?> analysis = loadAnalysisClass(output);
            return GmCompilation.compiled(analysis, metaData(analysis), messages);
        } catch (IllegalArgumentException e) {
            return GmCompilation.malformed(e.getMessage());
        } catch (IOException | ClassNotFoundException e) {
            throw new CompileException("cannot compile the analysis: " + e.getMessage(), e);
        } finally {
            // every class is loaded by now
            if (output != null) {
                FileUtils.deleteQuietly(output.toFile());
            }
        }
    }

    /** The class path of the engine, for the analysis to compile against. */
    private static String classPath() {
        // Starts from the JVM's class path and appends the code locations of the runtime graph
        // class and the annotation. For example, class path a.jar plus locations b.jar and c.jar
        // gives a.jar:b.jar:c.jar on Unix.
        return Stream.of(GmGraphWithProperties.class, GraphProperty.class)
            .map(type -> type.getProtectionDomain().getCodeSource().getLocation().getPath())
            .collect(Collectors.joining(File.pathSeparator, System.getProperty("java.class.path") + File.pathSeparator,
                ""));
    }

    private static Class<?> loadAnalysisClass(Path output) throws IOException, ClassNotFoundException {
        // The parent is this compiler's loader, so the analysis links against the same runtime
        // classes the engine passes to it.
        ClassLoader loader = new URLClassLoader(new URL[] {output.toUri().toURL()},
            JavaAnalysisCompiler.class.getClassLoader());
        List<Class<?>> publicClasses = new ArrayList<>();
        try (Stream<Path> classFiles = Files.walk(output)) {
            // The cast lets a for loop run over the stream while the try statement closes it.
            for (Path file : (Iterable<Path>) classFiles.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String path = output.relativize(file).toString();
                // Turns a relative path into a binary class name, for example pkg/Foo$Bar.class
                // into pkg.Foo$Bar.
                String className = path.substring(0, path.length() - ".class".length()).replace(File.separatorChar, '.');
                Class<?> type = loader.loadClass(className);
                // Every class file is loaded, but only public top-level classes count; nested,
                // local and anonymous classes have an enclosing class and are skipped.
                if (Modifier.isPublic(type.getModifiers()) && type.getEnclosingClass() == null) {
                    publicClasses.add(type);
                }
            }
        }
        // No public class, or more than one, gives a malformed result.
        if (publicClasses.size() != 1) {
            throw new IllegalArgumentException("an analysis declares exactly one public class");
        }
        return publicClasses.get(0);
    }

    private static SmAlgorithmMetaData metaData(Class<?> analysis) {
        Constructor<?>[] constructors = analysis.getConstructors();
        // getConstructors lists only public constructors, so exactly two must exist: one without
        // parameters and one taking just a TaskContext.
        if (constructors.length != 2 || Arrays.stream(constructors).noneMatch(c -> c.getParameterCount() == 0)
                || Arrays.stream(constructors).noneMatch(
                    c -> Arrays.equals(c.getParameterTypes(), new Class<?>[] {TaskContext.class}))) {
            throw new IllegalArgumentException(analysis.getSimpleName()
                + " must declare two public constructors: one without arguments and one taking a TaskContext");
        }
        // Counts only public instance methods declared by the class itself. Inherited methods,
        // static or private helpers and synthetic bridge methods are ignored.
        List<Method> methods = Arrays.stream(analysis.getDeclaredMethods())
            .filter(m -> Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && !m.isSynthetic())
            .collect(Collectors.toList());
        if (methods.size() != 1) {
            throw new IllegalArgumentException(analysis.getSimpleName() + " must declare exactly one public method");
        }
        Method method = methods.get(0);
        ReturnType returnType = RETURN_TYPES.get(method.getReturnType());
        if (returnType == null) {
            throw new IllegalArgumentException("unsupported return type " + method.getReturnType().getName());
        }
        List<MetaArgument> arguments = new ArrayList<>();
        // Name of the last graph parameter seen; a property parameter binds to it, so a property
        // before any graph is refused.
        String graph = null;
        for (Parameter parameter : method.getParameters()) {
            GraphProperty property = parameter.getAnnotation(GraphProperty.class);
            if (property != null) {
                if (parameter.getType() != String.class || graph == null) {
                    throw new IllegalArgumentException("property " + parameter.getName()
                        + " must be a String parameter after a graph parameter");
                }
                // For example, a String parameter annotated with value DOUBLE after graph g gives
                // a GmDoubleProperty meta type bound to g; the annotation's output flag makes it
                // an output argument.
                MetaType type = new PropertyMetaType(PROPERTY_CLASSES.getOrDefault(property.value(), GmProperty.class),
                    property.entity(), graph);
                arguments.add(new MetaArgument(parameter.getName(), type,
                    property.output() ? ArgumentKind.OUTPUT : ArgumentKind.INPUT));
                continue;
            }
            // Every other parameter is a scalar, and asking for its input argument type tells
            // whether its Java class is supported.
            MetaType type = new ScalarMetaType(parameter.getType());
            ArgumentType argumentType;
            try {
                argumentType = type.getArgumentType(ArgumentKind.INPUT);
            } catch (IllegalArgumentException e) {
                // Replaces the caught exception with one that names the parameter and its class.
                throw new IllegalArgumentException("unsupported type of parameter " + parameter.getName() + ": "
                    + parameter.getType().getName());
            }
            if (argumentType == ArgumentType.GRAPH) {
                graph = parameter.getName();
            }
            // Argument types whose name ends in _OUT are marked output, all others input.
            arguments.add(new MetaArgument(parameter.getName(), type,
                argumentType.name().endsWith("_OUT") ? ArgumentKind.OUTPUT : ArgumentKind.INPUT));
        }
        return new SmAlgorithmMetaData(method.getName(), returnType, arguments);
    }

    /** The source, held in memory; javac takes it for a file of whatever class it declares. */
    private static final class Source extends SimpleJavaFileObject {
        private final String code;

        Source(String code) {
            // The URI only names the source in diagnostics; the class need not be called Analysis.
            super(URI.create("string:///Analysis.java"), Kind.SOURCE);
            this.code = code;
        }

        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors) {
            return code;
        }

        /**
         * Always true, so javac accepts any public class name in this source instead of requiring
         * one that matches the file name.
         */
        @Override
        public boolean isNameCompatible(String simpleName, Kind kind) {
            return true;
        }
    }
}
