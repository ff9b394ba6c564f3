/*
 * Session-scoped data-frame operations, each addressing a frame by id. Frames can be loaded and
 * stored through a table config, derived by selecting, flattening, head or tail, counted, printed,
 * converted to a PGQL result set, and destroyed. Derivations return metadata of the resulting
 * frame, with inPlace choosing whether the given frame itself changes.
 */
package oracle.pgx.api.internal;

import java.util.LinkedHashMap;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.config.GraphTableConfig;

/** Core operations on data frames. */
public interface CoreFrameApi {

    PgxFuture<FrameMetaData> loadRowFrame(String sessionId, GraphTableConfig config);

    PgxFuture<Void> storeFrame(String sessionId, String frameUid, GraphTableConfig config, boolean overwrite);

    /**
     * The map type keeps the column mappings in insertion order.
     */
    PgxFuture<FrameMetaData> selectFrame(String sessionId, String frameId, LinkedHashMap<String, String> columnMappings,
            boolean inPlace);

    PgxFuture<FrameMetaData> flattenFrame(String sessionId, String frameId, boolean inPlace, String[] columns);

    PgxFuture<FrameMetaData> frameHead(String sessionId, String frameId, long rowLimit, boolean inPlace);

    PgxFuture<FrameMetaData> frameTail(String sessionId, String frameId, long rowLimit, boolean inPlace);

    PgxFuture<Long> frameCount(String sessionId, String frameId);

    PgxFuture<String> printFrame(String sessionId, String frameId, long numResults, long from, boolean truncate,
            String lineSeparator);

    PgxFuture<PgqlResultSetProxy> frameToPgqlResultSet(String sessionId, String frameId);

    PgxFuture<Void> destroyFrame(String sessionId, String frameUid, boolean ignoreNotFound);
}
