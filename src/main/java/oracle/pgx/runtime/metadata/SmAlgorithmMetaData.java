package oracle.pgx.runtime.metadata;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.types.ReturnType;

/**
 * What the engine knows of an analysis: the name of its method, its return type, its arguments in
 * method order, the user-defined functions it calls, and which graph arguments need vertex labels
 * or the edge label.
 */
public class SmAlgorithmMetaData {

    private final String procedureName;
    private final ReturnType returnType;
    private final List<MetaArgument> arguments;
    private final List<ExternalMethodInformation> externalMethodsInfo;
    private final Set<String> graphsWithVertexLabels;
    private final Set<String> graphsWithEdgeLabel;
    private final boolean legacyProgram;

    /**
     * An analysis without user-defined functions or labels.
     */
    public SmAlgorithmMetaData(String procedureName, ReturnType returnType, List<MetaArgument> arguments) {
        this(procedureName, returnType, arguments, Collections.emptyList(), Collections.emptySet(),
            Collections.emptySet(), false);
    }

    /**
     * @param graphsWithVertexLabels names of the graph arguments whose vertex labels the analysis reads
     * @param graphsWithEdgeLabel names of the graph arguments whose edge label the analysis reads
     * @param legacyProgram true for programs whose vertex and edge id arguments come without their table
     */
    public SmAlgorithmMetaData(String procedureName, ReturnType returnType, List<MetaArgument> arguments,
            List<ExternalMethodInformation> externalMethodsInfo, Set<String> graphsWithVertexLabels,
            Set<String> graphsWithEdgeLabel, boolean legacyProgram) {
        this.procedureName = procedureName;
        this.returnType = returnType;
        this.arguments = arguments;
        this.externalMethodsInfo = externalMethodsInfo;
        this.graphsWithVertexLabels = graphsWithVertexLabels;
        this.graphsWithEdgeLabel = graphsWithEdgeLabel;
        this.legacyProgram = legacyProgram;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public ReturnType getReturnType() {
        return returnType;
    }

    public List<MetaArgument> getArguments() {
        return arguments;
    }

    public List<ExternalMethodInformation> getExternalMethodsInfo() {
        return externalMethodsInfo;
    }

    public boolean hasVertexLabels(String graphArgumentName) {
        return graphsWithVertexLabels.contains(graphArgumentName);
    }

    public boolean hasEdgeLabel(String graphArgumentName) {
        return graphsWithEdgeLabel.contains(graphArgumentName);
    }

    public boolean isLegacyProgram() {
        return legacyProgram;
    }
}
