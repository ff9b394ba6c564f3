/*
 * Builds frame metadata from a cached entity table. The public factory sets the frame id, then
 * asks a private helper to turn each property of the table into a column entry keyed by the
 * property name.
 */
package oracle.pgx.engine.util;

import java.net.URI;
import java.util.LinkedHashMap;

import oracle.pgx.api.internal.FrameColumnMetaData;
import oracle.pgx.api.internal.FrameMetaData;
import oracle.pgx.engine.instance.CachedEntityTable;

public final class FrameMetaDataUtils {

  private FrameMetaDataUtils() {
  }

  public static FrameMetaData createFromTableWithProperties(URI baseUri, String frameId,
      CachedEntityTable<?> tableWithProperties) {
    FrameMetaData metaData = new FrameMetaData();
    metaData.setFrameUid(frameId);
    metaData.setColumnMetaDataMap(extractColumnMetaData(baseUri, frameId, tableWithProperties));
    return metaData;
  }

  private static LinkedHashMap<String, FrameColumnMetaData> extractColumnMetaData(URI baseUri, String frameId,
      CachedEntityTable<?> tableWithProperties) {
    // A LinkedHashMap keeps the columns in the order the property map yields them, and a table
    // with no properties gives an empty map.
    LinkedHashMap<String, FrameColumnMetaData> columnMetaDataMap = new LinkedHashMap<>();
    tableWithProperties.getProperties().forEach((propName, prop) -> {
      // Each column carries the base URI and frame id along with the property's type and
      // dimension.
      FrameColumnMetaData columnMetaData = new FrameColumnMetaData(baseUri, frameId, propName, prop.getType(),
          prop.getDimension());
      columnMetaDataMap.put(propName, columnMetaData);
    });
    return columnMetaDataMap;
  }
}
