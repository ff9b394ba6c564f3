package oracle.pgx.mllib.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores a trained Pg2vec model with its config and loads it back.
 */
public interface Pg2vecModelSerializer {

  void store(OutputStream out, Pg2vecModel model) throws IOException;

  Pg2vecModel load(InputStream in) throws IOException;
}
