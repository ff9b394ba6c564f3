/*
 * Builds status reports for a cached property. build fills a PropertyInfo and rejects a property
 * that is not loaded or that has no backing GmProperty. buildToJson accepts any property and adds
 * a memory size only when the property is loaded. Both methods assert Server.inSync() and log the
 * property name at debug level.
 */
package oracle.pgx.engine.admin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import oracle.pgx.common.pojo.admin.PropertyInfo;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.PrettyPrint;
import oracle.pgx.engine.Server;
import oracle.pgx.engine.instance.CachedProperty;
import oracle.pgx.runtime.property.GmProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyInfoBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(PropertyInfoBuilder.class);

  public static PropertyInfo build(CachedProperty property, EntityType entityType) {
    boolean isVertexProperty = entityType == EntityType.VERTEX;
    assert Server.inSync();

    LOG.debug("assembling info for property " + property.getName());

    if (!property.isLoaded()) {
      throw new IllegalArgumentException("can't generate info about un-loaded property");
    }

    GmProperty<?> prop = property.get();

    // A loaded property whose get() returns null is treated as native and rejected, since no size
    // can be read from it.
    if (prop == null) {
      throw new IllegalArgumentException("can't generate info about native property");
    }

    PropertyInfo info = new PropertyInfo();

    info.name = property.getName();
    info.type = property.getType();
    info.nodeProperty = isVertexProperty;
    // pprivate is true exactly when the property is writable, that is, not read-only.
    info.pprivate = !property.isReadOnly();
    info.memSize = prop.getSizeInBytes();

    info.toString = PrettyPrint.prettify(info);

    return info;
  }

  public static JsonNode buildToJson(CachedProperty property) {
    assert Server.inSync();
    ObjectNode info = JsonNodeFactory.instance.objectNode();

    LOG.debug("assembling info for property " + property.getName());

    // An unloaded property reports only loaded=false, name and type, with no mem_size_bytes key.
    if (property.isLoaded()) {
      info.put("loaded", true);
      info.put("mem_size_bytes", property.get().getSizeInBytes());
    } else {
      info.put("loaded", false);
    }

    info.put("name", property.getName());
    // The type is written as its toKey() string.
    info.put("type", property.getType().toKey());

    return info;
  }
}
