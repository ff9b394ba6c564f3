package oracle.pgx.common.mutations;

import java.util.Collection;

/**
 * Turns a graph into one with a vertex and an edge table per label; also says whether the result
 * gets a label histogram and degree caches.
 */
public class HeterogenizeStrategy extends MutationStrategy {

    private final boolean generateLabelHistogram;
    private final boolean generateDegreeCaches;

    public HeterogenizeStrategy(Collection<String> vertexPropNames, Collection<String> edgePropNames, boolean inPlace,
            String newGraphName, boolean generateLabelHistogram, boolean generateDegreeCaches) {
        super(vertexPropNames, edgePropNames, inPlace, newGraphName, true, true);
        this.generateLabelHistogram = generateLabelHistogram;
        this.generateDegreeCaches = generateDegreeCaches;
    }

    public boolean isGenerateLabelHistogram() {
        return generateLabelHistogram;
    }

    public boolean getDegreeCachesGenerationFlag() {
        return generateDegreeCaches;
    }
}
