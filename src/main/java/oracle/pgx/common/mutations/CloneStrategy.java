package oracle.pgx.common.mutations;

import java.util.Collection;

/**
 * Copies a graph as it is: a new graph with the chosen properties that keeps self edges and
 * multiple edges.
 */
public class CloneStrategy extends MutationStrategy {

    public CloneStrategy(Collection<String> vertexPropNames, Collection<String> edgePropNames, String newGraphName) {
        super(vertexPropNames, edgePropNames, false, newGraphName, true, true);
    }
}
