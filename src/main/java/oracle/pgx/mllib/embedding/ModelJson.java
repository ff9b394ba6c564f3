package oracle.pgx.mllib.embedding;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON form of stored models: the fields of the model, its config and its vectors.
 */
final class ModelJson {

  static final ObjectMapper MAPPER = new ObjectMapper()
      .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
      .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

  private ModelJson() {
  }
}
