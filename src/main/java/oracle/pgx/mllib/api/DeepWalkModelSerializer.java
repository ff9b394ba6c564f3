package oracle.pgx.mllib.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores a trained DeepWalk model with its config and loads it back.
 */
public interface DeepWalkModelSerializer {

  void store(OutputStream out, DeepWalkModel model) throws IOException;

  DeepWalkModel load(InputStream in) throws IOException;
}
