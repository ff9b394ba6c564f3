package oracle.pgx.common.mutations;

import java.util.Collection;

/**
 * How a graph mutation (undirect, transpose, simplify, clone) builds its result: which properties
 * it copies, whether it changes the graph in place, the name of a new graph, and whether self edges
 * and multiple edges between the same vertices are kept.
 */
public class MutationStrategy {

    private final Collection<String> vertexPropNames;
    private final Collection<String> edgePropNames;
    private final boolean inPlace;
    private final String newGraphName;
    private final boolean keepSelfEdges;
    private final boolean keepMultiEdges;

    public MutationStrategy(Collection<String> vertexPropNames, Collection<String> edgePropNames, boolean inPlace,
            String newGraphName, boolean keepSelfEdges, boolean keepMultiEdges) {
        this.vertexPropNames = vertexPropNames;
        this.edgePropNames = edgePropNames;
        this.inPlace = inPlace;
        this.newGraphName = newGraphName;
        this.keepSelfEdges = keepSelfEdges;
        this.keepMultiEdges = keepMultiEdges;
    }

    /** Names of the vertex properties to copy (Properties.ALL copies all). */
    public Collection<String> getVertexPropNames() {
        return vertexPropNames;
    }

    /** Names of the edge properties to copy (Properties.ALL copies all). */
    public Collection<String> getEdgePropNames() {
        return edgePropNames;
    }

    public boolean isInPlace() {
        return inPlace;
    }

    /** Name of the new graph; null for in-place mutations or a generated name. */
    public String getNewGraphName() {
        return newGraphName;
    }

    public boolean isKeepSelfEdges() {
        return keepSelfEdges;
    }

    public boolean isKeepMultiEdges() {
        return keepMultiEdges;
    }
}
