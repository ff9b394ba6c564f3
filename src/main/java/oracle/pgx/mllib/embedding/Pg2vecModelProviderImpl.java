/*
 * One object is both the Pg2vec plug-in and its serializer: store writes the model's fields as
 * JSON through the shared mapper, and load reads them back into a Pg2vecModelImpl.
 */
package oracle.pgx.mllib.embedding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.pgx.common.util.Versions;
import oracle.pgx.config.mllib.Pg2vecModelConfig;
import oracle.pgx.mllib.api.Pg2vecModel;
import oracle.pgx.mllib.api.Pg2vecModelProvider;
import oracle.pgx.mllib.api.Pg2vecModelSerializer;

/**
 * Provides {@link Pg2vecModelImpl} models and serves as their serializer (JSON).
 */
public class Pg2vecModelProviderImpl implements Pg2vecModelProvider, Pg2vecModelSerializer {

  @Override
  public String getVersion() {
    return Versions.getVersionOf(getClass());
  }

  @Override
  public Pg2vecModel getModel(Pg2vecModelConfig config) {
    return new Pg2vecModelImpl(config);
  }

  @Override
  public Pg2vecModelSerializer getSerializer() {
    return this;
  }

  @Override
  public void store(OutputStream out, Pg2vecModel model) throws IOException {
    // The mapper does not close out, so the caller keeps ownership of the stream.
    ModelJson.MAPPER.writeValue(out, model);
  }

  @Override
  public Pg2vecModel load(InputStream in) throws IOException {
    // Word vectors, counts and graphlet vectors come back from the stored fields, so the loaded
    // model can infer and compare without fitting again.
    return ModelJson.MAPPER.readValue(in, Pg2vecModelImpl.class);
  }
}
