/*
 * Exposes an in-memory row table as a PGQL result set by building a placeholder subgraph-match
 * state around it. convert takes the table from the cached frame and creates a match context that
 * has only the task context set. It then sizes one solution block, keyed by the empty signature,
 * to the table's row count. Each named table property becomes a result element that reads that
 * property through a row reference evaluated over the block. The block and the element list go
 * together into a result-set proxy, so an unsupported column type or a nonzero dimension aborts
 * the conversion with UnsupportedOperationException.
 */
package oracle.pgx.engine.frames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.engine.Session;
import oracle.pgx.engine.instance.CachedRowTable;
import oracle.pgx.engine.pgql.CachedPgqlResultSet;
import oracle.pgx.engine.pgql.PgqlResultElementImpl;
import oracle.pgx.engine.pgql.PgqlResultElementsGenerator;
import oracle.pgx.engine.pgql.PgqlResultSetProxyImpl;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.PropertyNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.UntypedPropertyNode;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.PartialSolutions;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlock;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionBlockSignature;
import oracle.pgx.runtime.subgraphmatch.solutions.SolutionSet;

/**
 * Converts a frame in memory to a PGQL result set.
 */
public class FrameToPgqlResultSetConverter {

  /**
   * Carries no variables and no columns; the same instance is used both to create the block and to
   * look it up.
   */
  public static final SolutionBlockSignature EMPTY_SIGNATURE =
      new SolutionBlockSignature(Collections.emptyList(), Collections.emptyList());

  private FrameToPgqlResultSetConverter() {
  }

  /**
   * Converts a frame in memory to a PGQL result set.
   *
   * @param origin The origin of the computation
   * @param session The session
   * @param cachedRowTable The frame to convert
   * @return The converted result
   */
  public static CachedPgqlResultSet convert(TaskContext origin, Session session, CachedRowTable cachedRowTable) {
    final GmRowTableWithProperties tableWithProperties = cachedRowTable.get();
    GmRowTable table = tableWithProperties.getEntityTable();

    SubgraphMatchContext subMatchCtx = new SubgraphMatchContext(origin, null, null, null, null, null, null, null, null,
        null);
    // Table rows become the solutions of a single block, with row index r as solution r.
    PartialSolutions solutions = createDummyPartialSolutions(subMatchCtx, table);

    // With zero rows no block was created, which is why the result is checked for null below.
    SolutionBlock solutionBlock = solutions.getInSolutionSet().getSolutionBlock(EMPTY_SIGNATURE);

    List<PgqlResultElementImpl> elementInfo = createAllResultElements(solutionBlock, tableWithProperties);

    Map<SolutionBlock, List<PgqlResultElementImpl>> elementResults = new HashMap<>();
    // For an empty table the map stays empty, while elementInfo still holds one element per
    // column.
    if (solutionBlock != null) {
      elementResults.put(solutionBlock, elementInfo);
    }

    PgqlResultSetProxyImpl resultSet =
        new PgqlResultSetProxyImpl(null, subMatchCtx, elementResults, elementInfo, session.getBaseUri());
    return new CachedPgqlResultSet(resultSet, null);
  }

  private static PartialSolutions createDummyPartialSolutions(SubgraphMatchContext subMatchCtx, GmRowTable table) {
    PartialSolutions dummyPartialSolutions = new PartialSolutions(subMatchCtx);
    SolutionSet dummyInSolutionSet = dummyPartialSolutions.getInSolutionSet();
    long numElements = table.numElements();
    // A block is created only for a non-empty table; a table of 5 rows gets a block resized to 5
    // solutions.
    if (numElements > 0) {
      SolutionBlock dummyInSolutionBlock = dummyInSolutionSet.getOrCreateGlobalizedSolutionBlock(EMPTY_SIGNATURE);
      dummyInSolutionBlock.resize(table.numElements());
    }
    return dummyPartialSolutions;
  }

  private static List<PgqlResultElementImpl> createAllResultElements(
      SolutionBlock solutionBlock,
      GmRowTableWithProperties tableWithProperties) {
    List<PgqlResultElementImpl> resultElements = new ArrayList<>();
    // One row reference is shared by every column's access node.
    RefNode refNode = new RefNode(RefType.ROW, Integer.MIN_VALUE);

    // Elements are appended in the iteration order of getPropertiesWithNames, which sets the
    // column order of the result.
    tableWithProperties.getPropertiesWithNames()
        .forEach((propName, property) -> {
          resultElements.add(createResultElement(solutionBlock, refNode, propName, property));
        });

    return resultElements;
  }

  private static PgqlResultElementImpl createResultElement(
      SolutionBlock solutionBlock,
      RefNode refNode,
      String columnName,
      GmProperty<?> property) {

    // Runs before any node is built, so an unconvertible column stops the whole conversion.
    checkIsTypeConvertible(property.getType(), property.getDimension());

    FilterNode filterNode = new PropertyAccess(
        refNode,
        getPropertyNode(columnName, property),
        false,
        true);

    EvaluationContextOverSolutionBlock evaluationContext =
        new EvaluationContextOverSolutionBlock(solutionBlock);

    // The element type is derived from the typed access node, so it follows the property's value
    // type.
    return new PgqlResultElementImpl(
        columnName,
        PgqlResultElementsGenerator.getPgqlElementType(filterNode),
        null,
        null,
        evaluationContext,
        filterNode);
  }

  private static PropertyNode getPropertyNode(String propName, GmProperty<?> property) {
    // The node is bound to this property object, so evaluation reads values straight from the
    // table's column.
    return UntypedPropertyNode.createTypedPropertyNode(
        ValueType.fromPropertyType(property.getType()),
        propName,
        property,
        null);
  }

  private static void checkIsTypeConvertible(PropertyType type, int dimension) {
    // Any vector property is rejected: a property with dimension 3 throws here, before its type is
    // checked.
    if (dimension != 0) {
      throw new UnsupportedOperationException(
          ErrorMessages.getMessage("UNSUPPORTED_DIMENSION_AS_RESULT_ELEMENT", dimension));
    }

    // A null type is accepted without a check.
    if (type == null) {
      return;
    }

    switch (type) {
      case INTEGER:
      case LONG:
      case DOUBLE:
      case VERTEX:
      case EDGE:
      case STRING:
      case FLOAT:
      case BOOLEAN:
      case RO_STRING_SET:
      case LOCAL_DATE:
      case TIME:
      case TIMESTAMP:
      case TIME_WITH_TIMEZONE:
      case TIMESTAMP_WITH_TIMEZONE:
      case POINT2D:
        return;
      default:
        throw new UnsupportedOperationException(
            ErrorMessages.getMessage("UNSUPPORTED_TYPE_AS_RESULT_ELEMENT", type.name()));
    }
  }
}
