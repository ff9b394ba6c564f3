package oracle.pgx.runtime.metadata;

import java.util.List;

import oracle.pgx.common.types.PropertyType;

/**
 * A user-defined function an analysis calls: the analysis constructor takes an adapter for it (a
 * parameter whose type's simple name is the interface name), bound to the UDF namespace.function.
 */
public class ExternalMethodInformation {

    private final String interfaceName;
    private final String namespace;
    private final String functionName;
    private final PropertyType returnType;
    private final List<MetaType> argumentTypes;

    public ExternalMethodInformation(String interfaceName, String namespace, String functionName,
            PropertyType returnType, List<MetaType> argumentTypes) {
        this.interfaceName = interfaceName;
        this.namespace = namespace;
        this.functionName = functionName;
        this.returnType = returnType;
        this.argumentTypes = argumentTypes;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getFunctionName() {
        return functionName;
    }

    public PropertyType getReturnType() {
        return returnType;
    }

    public List<MetaType> getArgumentTypes() {
        return argumentTypes;
    }
}
