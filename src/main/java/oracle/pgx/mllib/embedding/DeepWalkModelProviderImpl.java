/*
 * One object is both the model plug-in and its serializer. store writes the model's fields as JSON
 * through the shared mapper, and load reads them back into a DeepWalkModelImpl made with its
 * no-argument constructor.
 */
package oracle.pgx.mllib.embedding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.pgx.common.util.Versions;
import oracle.pgx.config.mllib.DeepWalkModelConfig;
import oracle.pgx.mllib.api.DeepWalkModel;
import oracle.pgx.mllib.api.DeepWalkModelProvider;
import oracle.pgx.mllib.api.DeepWalkModelSerializer;

/**
 * Provides {@link DeepWalkModelImpl} models and serves as their serializer (JSON).
 */
public class DeepWalkModelProviderImpl implements DeepWalkModelProvider, DeepWalkModelSerializer {

  @Override
  public String getVersion() {
    return Versions.getVersionOf(getClass());
  }

  @Override
  public DeepWalkModel getModel(DeepWalkModelConfig config) {
    return new DeepWalkModelImpl(config);
  }

  @Override
  public DeepWalkModelSerializer getSerializer() {
    return this;
  }

  @Override
  public void store(OutputStream out, DeepWalkModel model) throws IOException {
    // The mapper leaves the stream open, so the caller still owns and closes out.
    ModelJson.MAPPER.writeValue(out, model);
  }

  @Override
  public DeepWalkModel load(InputStream in) throws IOException {
    // The transient lookup index of the vectors is not read back; indexOf rebuilds it on first
    // use.
    return ModelJson.MAPPER.readValue(in, DeepWalkModelImpl.class);
  }
}
