/*
 * Fills a vertex or edge collection from one of two sources, each built as an anonymous subclass
 * around a generate method that passes each selected id to a sink. One source evaluates a prepared
 * filter expression on every vertex id or edge id of the graph in ascending order. The other reads
 * one reference column from blocks of query solutions. createCollection picks the concrete
 * collection from the element kind and the CollectionType, fills it through generate, and
 * optionally wraps it in a synchronized collection.
 */
package oracle.pgx.filter.evaluation.collections;

import java.util.Collection;
import java.util.function.LongConsumer;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.filter.FilterParser;
import oracle.pgx.filter.evaluation.GraphEvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.collection.EdgeCollection;
import oracle.pgx.runtime.collection.EdgeCollections;
import oracle.pgx.runtime.collection.GmCollection;
import oracle.pgx.runtime.collection.VertexCollection;
import oracle.pgx.runtime.collection.VertexCollections;
import oracle.pgx.runtime.collection.order.EdgeDequeOrder;
import oracle.pgx.runtime.collection.order.VertexDequeOrder;
import oracle.pgx.runtime.collection.sequence.EdgeArrayDeque;
import oracle.pgx.runtime.collection.sequence.VertexArrayDeque;
import oracle.pgx.runtime.collection.set.EdgeHashSet;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;

/**
 * Fills a vertex or edge collection with the elements a filter selects: those of a graph for which
 * a filter expression holds, in id order, or those held in one column of query solutions.
 */
public abstract class CollectionGenerator {

    /**
     * Decides whether createCollection builds a vertex or an edge collection.
     */
    private final FilterType type;

    private CollectionGenerator(FilterType type) {
        this.type = type;
    }

    /**
     * Parses and prepares the expression of the filter, refusing a malformed one.
     */
    public static CollectionGenerator createFromFilter(GraphFilter filter, PrepareContext context) {
        // Parsing happens once at creation, so a malformed expression fails here and not in
        // generate.
        LeafNode expression = FilterParser.parseAndPrepare(filter, context);
        return new CollectionGenerator(filter.getType()) {
            @Override
            void generate(GmGraph graph, LongConsumer sink) {
                // A fresh context on each call keeps separate generate calls from sharing state.
                GraphEvaluationContext evaluationContext = new GraphEvaluationContext(graph);
                if (filter.getType() == FilterType.VERTEX) {
                    int numVertices = graph.numVertices();
                    // Ids are visited in ascending order, so a SEQUENCE or ORDER holds the
                    // selected elements in id order.
                    for (int v = 0; v < numVertices; v++) {
                        evaluationContext.setVertex(v);
                        if (expression.evaluateBoolean(evaluationContext)) {
                            sink.accept(v);
                        }
                    }
                } else {
                    long numEdges = graph.numEdges();
                    for (long e = 0; e < numEdges; e++) {
                        evaluationContext.setEdge(e);
                        if (expression.evaluateBoolean(evaluationContext)) {
                            sink.accept(e);
                        }
                    }
                }
            }
        };
    }

    /**
     * Collects the vertices or edges bound at the given position of every solution; unbound ones
     * are skipped.
     */
    public static CollectionGenerator createFromResultSetFilter(Collection<SolutionBlock> solutionBlocks,
            int posInSolution, FilterType filterType) {
        // The solution position is used as the reference slot; any filter type other than VERTEX
        // reads edges.
        RefNode ref = new RefNode(filterType == FilterType.VERTEX ? RefType.VERTEX : RefType.EDGE, posInSolution);
        return new CollectionGenerator(filterType) {
            @Override
            void generate(GmGraph graph, LongConsumer sink) {
                for (SolutionBlock block : solutionBlocks) {
                    // One context per block; setSolution moves it row by row within that block.
                    EvaluationContextOverSolutionBlock evaluationContext = new EvaluationContextOverSolutionBlock(block);
                    long count = block.getSolutionCount();
                    for (long i = 0; i < count; i++) {
                        evaluationContext.setSolution(i);
                        long id = ref.evaluateId(evaluationContext);
                        // A negative id marks a reference bound to nothing in that solution, so it
                        // is skipped.
                        if (id >= 0) {
                            sink.accept(id);
                        }
                    }
                }
            }
        };
    }

    abstract void generate(GmGraph graph, LongConsumer sink);

    public GmCollection createSet(GmGraph graph, boolean concurrent) {
        return createCollection(graph, CollectionType.SET, concurrent);
    }

    /**
     * @param concurrent whether to return a synchronized collection
     */
    public GmCollection createCollection(GmGraph graph, CollectionType collectionType, boolean concurrent) {
        if (type == FilterType.VERTEX) {
            // A switch expression over an enum without default must cover every constant, so SET,
            // SEQUENCE and ORDER are all of CollectionType.
            VertexCollection collection = switch (collectionType) {
                case SET -> new VertexHashSet();
                case SEQUENCE -> new VertexArrayDeque();
                case ORDER -> new VertexDequeOrder();
            };
            // Vertex ids arrive as long from the sink and are narrowed to int.
            generate(graph, id -> collection.add((int) id));
            if (!concurrent) {
                return collection;
            }
            // Given the exhaustive switch above, default can only be ORDER.
            return switch (collectionType) {
                case SET -> VertexCollections.synchronizedSet((VertexHashSet) collection);
                case SEQUENCE -> VertexCollections.synchronizedSequence((VertexArrayDeque) collection);
                default -> VertexCollections.synchronizedOrder((VertexDequeOrder) collection);
            };
        }
        EdgeCollection collection = switch (collectionType) {
            case SET -> new EdgeHashSet();
            case SEQUENCE -> new EdgeArrayDeque();
            case ORDER -> new EdgeDequeOrder();
        };
        // Edge ids stay long, so they are added directly.
        generate(graph, collection::add);
        if (!concurrent) {
            return collection;
        }
        return switch (collectionType) {
            case SET -> EdgeCollections.synchronizedSet((EdgeHashSet) collection);
            case SEQUENCE -> EdgeCollections.synchronizedSequence((EdgeArrayDeque) collection);
            default -> EdgeCollections.synchronizedOrder((EdgeDequeOrder) collection);
        };
    }
}
