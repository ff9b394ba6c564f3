/*
 * Immutable result of compiling an analysis, built only through its two factories. A compiled
 * result carries the loaded class, its metadata and any warnings. A malformed result carries only
 * the compiler's messages and marks the input as refused.
 */
package oracle.pgx.compilers;

import oracle.pgx.runtime.metadata.SmAlgorithmMetaData;

/**
 * A compiled graph algorithm: its analysis class and metadata, or the reason it was refused.
 */
public class GmCompilation implements Compilation {

    private final Class<?> result;
    private final SmAlgorithmMetaData algorithmMetaData;
    private final String messages;
    private final boolean malformed;

    private GmCompilation(Class<?> result, SmAlgorithmMetaData algorithmMetaData, String messages,
            boolean malformed) {
        this.result = result;
        this.algorithmMetaData = algorithmMetaData;
        this.messages = messages;
        this.malformed = malformed;
    }

    public static GmCompilation compiled(Class<?> result, SmAlgorithmMetaData algorithmMetaData, String messages) {
        return new GmCompilation(result, algorithmMetaData, messages, false);
    }

    /**
     * Result and metadata are null here, so callers check inputMalformed before using getResult or
     * getAlgorithmMetaData.
     */
    public static GmCompilation malformed(String messages) {
        return new GmCompilation(null, null, messages, true);
    }

    @Override
    public String getMessages() {
        return messages;
    }

    @Override
    public boolean inputMalformed() {
        return malformed;
    }

    @Override
    public Class<?> getResult() {
        return result;
    }

    /**
     * Holds the analysis method's name, return type and arguments; null for malformed input.
     */
    public SmAlgorithmMetaData getAlgorithmMetaData() {
        return algorithmMetaData;
    }
}
