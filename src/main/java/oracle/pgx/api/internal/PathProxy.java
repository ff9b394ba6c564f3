package oracle.pgx.api.internal;

import java.util.List;

/**
 * A computed path between two vertices: its vertices and edges in order, with the cost of each edge.
 */
public interface PathProxy {

    boolean exists();

    List<Object> getNodes();

    List<Object> getEdges();

    List<Double> getEdgeCosts();

    double getCost();

    int getPathLength();
}
