/*
 * Immutable description of one user-defined function: the name callers use, the Java class and
 * static method that implement it, and the declared return and argument types that the manager
 * matches against method signatures.
 */
package oracle.pgx.runtime.udf;

import java.util.List;

import oracle.pgx.common.types.PropertyType;

/**
 * A user-defined function: {@code namespace.functionName}, implemented by the public static Java
 * method {@code sourceFunctionName} of the class {@code implementationReference}.
 */
public class Udf {

    private final String namespace;
    private final String functionName;
    private final String implementationReference;
    /**
     * Name of the Java method that is looked up in implementationReference. The JSON reader fills
     * it from function_name when no other name is given.
     */
    private final String sourceFunctionName;
    private final PropertyType returnType;
    private final List<Argument> arguments;

    public Udf(String namespace, String functionName, String implementationReference, String sourceFunctionName,
            PropertyType returnType, List<Argument> arguments) {
        this.namespace = namespace;
        this.functionName = functionName;
        this.implementationReference = implementationReference;
        this.sourceFunctionName = sourceFunctionName;
        this.returnType = returnType;
        // The list is stored as passed, so the caller must not change it later.
        this.arguments = arguments;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getImplementationReference() {
        return implementationReference;
    }

    public String getSourceFunctionName() {
        return sourceFunctionName;
    }

    public PropertyType getReturnType() {
        return returnType;
    }

    public List<Argument> getArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        // Only the qualified name, e.g. my.twice, which the manager and executor put in their
        // error messages.
        return namespace + "." + functionName;
    }

    /**
     * A declared argument of a UDF.
     */
    public static class Argument {

        private final String name;
        private final PropertyType type;

        public Argument(String name, PropertyType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public PropertyType getType() {
            return type;
        }
    }
}
