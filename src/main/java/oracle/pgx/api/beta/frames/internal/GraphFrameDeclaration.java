package oracle.pgx.api.beta.frames.internal;

import java.util.Map;

import oracle.pgx.api.internal.FrameMetaData;

/**
 * Declares a graph built from frames: one frame per vertex table and per edge table, keyed by table name.
 */
public class GraphFrameDeclaration {

    private final String graphName;
    private final Map<String, VertexFrameDeclaration> vertexFrames;
    private final Map<String, EdgeFrameDeclaration> edgeFrames;

    public GraphFrameDeclaration(String graphName, Map<String, VertexFrameDeclaration> vertexFrames,
            Map<String, EdgeFrameDeclaration> edgeFrames) {
        this.graphName = graphName;
        this.vertexFrames = vertexFrames;
        this.edgeFrames = edgeFrames;
    }

    /**
     * @return the name of the new graph, or null to have one generated
     */
    public String getGraphName() {
        return graphName;
    }

    public Map<String, VertexFrameDeclaration> getVertexFrames() {
        return vertexFrames;
    }

    public Map<String, EdgeFrameDeclaration> getEdgeFrames() {
        return edgeFrames;
    }

    /**
     * A vertex table taken from a frame, keyed by one of its columns.
     */
    public static class VertexFrameDeclaration {
        private final FrameMetaData frameMetaData;
        private final String keyColumnName;

        public VertexFrameDeclaration(FrameMetaData frameMetaData, String keyColumnName) {
            this.frameMetaData = frameMetaData;
            this.keyColumnName = keyColumnName;
        }

        public FrameMetaData getFrameMetaData() {
            return frameMetaData;
        }

        public String getKeyColumnName() {
            return keyColumnName;
        }
    }

    /**
     * An edge table taken from a frame; two of its columns hold the keys of the source and destination vertices
     * in the named vertex tables.
     */
    public static class EdgeFrameDeclaration {
        private final FrameMetaData frameMetaData;
        private final String sourceVertexTableName;
        private final String sourceVertexKeyColumnName;
        private final String destinationVertexTableName;
        private final String destinationVertexKeyColumnName;

        public EdgeFrameDeclaration(FrameMetaData frameMetaData, String sourceVertexTableName,
                String sourceVertexKeyColumnName, String destinationVertexTableName,
                String destinationVertexKeyColumnName) {
            this.frameMetaData = frameMetaData;
            this.sourceVertexTableName = sourceVertexTableName;
            this.sourceVertexKeyColumnName = sourceVertexKeyColumnName;
            this.destinationVertexTableName = destinationVertexTableName;
            this.destinationVertexKeyColumnName = destinationVertexKeyColumnName;
        }

        public FrameMetaData getFrameMetaData() {
            return frameMetaData;
        }

        public String getSourceVertexTableName() {
            return sourceVertexTableName;
        }

        public String getSourceVertexKeyColumnName() {
            return sourceVertexKeyColumnName;
        }

        public String getDestinationVertexTableName() {
            return destinationVertexTableName;
        }

        public String getDestinationVertexKeyColumnName() {
            return destinationVertexKeyColumnName;
        }
    }
}
