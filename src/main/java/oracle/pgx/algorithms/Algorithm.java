package oracle.pgx.algorithms;

import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;

/**
 * A built-in analysis, found through {@link java.util.ServiceLoader}: its id, the class that runs it
 * (constructed with the task context, then the method the metadata names is called) and its
 * metadata.
 */
public interface Algorithm {

    String getId();

    Class<?> getAppClass();

    SmAlgorithmMetaData getMetaData();
}
