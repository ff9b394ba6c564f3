/*
 * Builds a new graph from a change set alone, with no earlier graph. The base constructor turns
 * the vertex and edge property type maps into config lists. doBuildGraph passes them, the factory
 * and the vertex ID type to ChangeSetUtils.createGraphFromChangeSet, and buildGraph then drops key
 * mappings as configured.
 */
package oracle.pgx.engine.instance.builder;

import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphBuilderConfig;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Implementation of {@code GraphUpdater} for the case when change set need to be applied to an empty new graph.
 */
final class NewGraphCreator extends GraphUpdater {

  /**
   * Taken by GraphUpdaterFactory from the caller's task context.
   */
  private final DataStructureFactory dataStructureFactory;
  private final IdType vertexIdType;

  NewGraphCreator(DataStructureFactory dataStructureFactory, Map<String, PropertyType> vertexPropertyTypes,
      Map<String, PropertyType> edgePropertyTypes, IdType vertexIdType,
      GraphBuilderConfig graphBuilderConfig) {
    super(vertexPropertyTypes, edgePropertyTypes, graphBuilderConfig);
    this.dataStructureFactory = dataStructureFactory;
    this.vertexIdType = vertexIdType;
  }

  @Override
  public GmGraphWithProperties doBuildGraph(ChangeSet changeSet) {
    return ChangeSetUtils.createGraphFromChangeSet(dataStructureFactory, changeSet,
        vertexPropertyConfig, edgePropertyConfig, vertexIdType);
  }
}
